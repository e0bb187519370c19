/*
 * Shows the about screen. It inflates the about layout and puts the app's version name into its
 * text view. The version name is read from the package manager for this app's own package, and the
 * app_ver string resource is used when no version name is found.
 */
package com.zendatro.trakdotwatch18.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendatro.trakdotwatch18.R;

public class About_Fragment extends Fragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.about, container, false);
	        
	    // The layout root must be a RelativeLayout whose child at index 1 is a TextView, or these
	    // casts throw.
	    RelativeLayout rl = (RelativeLayout) view;	    
	    TextView tvAppVer = (TextView) rl.getChildAt(1);	    
	    tvAppVer.setText(getVersionName());
		    
		return view;
	}
	
	/*
	 * 获得软件的版本名称
	 *	取不到时使用 app_ver 字符串
	 */
	private String getVersionName() {
		// 包管理器
		PackageManager packageManager = getActivity().getPackageManager();
		String version=null;
		try {
			// 参数1:代表包的名称 ，参数代表额外的信息
			PackageInfo packInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			System.out.println(e1.getMessage());
		}

		// A failed lookup leaves version null, so the resource string is shown instead.
		if (version != null) return version;
		else return getString(R.string.app_ver);

	}
}
