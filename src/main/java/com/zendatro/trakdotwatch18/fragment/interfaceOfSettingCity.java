/*
 * A dialog whose title and listener are fixed by the constructor; onCreate lays out the text field
 * and wires the two buttons. OK trims the text and calls back only when something is left, so the
 * listener never gets an empty or blank name, then closes in every case.
 */
package com.zendatro.trakdotwatch18.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zendatro.trakdotwatch18.R;

/**
 * Dialog in which the user types a city. OK hands a non-empty name to the listener and closes;
 * Cancel only closes.
 */
public class interfaceOfSettingCity extends Dialog {

    public interface OnCustomDialogListener {
        void back(String name);
    }

    private final String title;
    private final OnCustomDialogListener listener;

    public interfaceOfSettingCity(Context context, String title, OnCustomDialogListener listener) {
        super(context);
        this.title = title;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingcity);
        setTitle(title);
        final EditText edit = (EditText) findViewById(R.id.edit);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes an input of only spaces count as empty.
                String name = edit.getText().toString().trim();
                if (!name.isEmpty()) {
                    listener.back(name);
                }
                // Runs after the callback, so the dialog is still showing while the listener
                // handles the name.
                dismiss();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
