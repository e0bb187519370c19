/*
 * Gives bound clients a handle on a running MainService, and holds no state besides the service
 * reference. Most methods forward one-to-one to the service: Bluetooth calls such as scan,
 * connect, disconnect, device lists and the RSSI and state maps go straight to service methods.
 * Each IParameters call first fetches service.getParameters() and then acts on that object. The
 * remaining methods start or stop features on the service, such as foreground mode, the watch
 * camera, the device-lost reminder, sport recording, weather and step and weight requests.
 */
package com.zendatro.trakdotwatch18.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Binder;
import android.os.Handler;

import java.util.List;
import java.util.Map;

public class MainServiceBinder extends Binder implements IBluetoothService, IParameters{
    /**
     * The service that every forwarding call goes to. It is assigned only in the constructor, so a
     * binder stays tied to one service instance.
     */
    private MainService service;

    public MainServiceBinder(MainService service){
        this.service = service;
    }

    /**
     * This method is in neither interface, so callers need the concrete MainServiceBinder type to
     * reach it. The same holds for connect, scan, the handler setters and the other extra methods.
     */
    public Map<String,String> getDevRssiValues(){
        return service.getDevRssiValues();
    }
    @Override
    public Map<String,Integer> getDevStates(){
        return service.getDevStates();
    }
    @Override
    public List<BluetoothDevice> getDeviceList() {
        return service.getDeviceList();
    }
    @Override
    public boolean getConnectionState() {
        return service.getConnectionState();
    }
    @Override
    public void populateDeviceList(){
        service.populateDeviceList();
    }
    /**
     * Only the device's address reaches the service, so a null device throws here before the
     * service is involved.
     */
    public void connect(BluetoothDevice device ,boolean isNewCreated){
        service.connect(device.getAddress());
    }
    /**
     * The manual-disconnect flag is raised before the disconnect call, so it is already set when
     * the service's disconnect runs. setManuallyDisconnect below can clear it again.
     */
    @Override
    public void disconnect( BluetoothDevice device){
        service.setManualDisconnect(true);
        service.disconnect();
    }

    /**
     * Unlike the overload above, this one calls the service's disconnectRemote and leaves the
     * manual-disconnect flag as it is.
     */
    public  void disconnect(){
        service.disconnectRemote();
    }
    @Override
    public boolean updateSmartWatch(int command) {
        return service.updateSmartWatch(command);
    }
    /**
     * Each settings method calls service.getParameters() again every time and keeps no copy, so it
     * works on whatever object the service returns at that moment.
     */
    @Override
    public void readParameters() {
        service.getParameters().readParameters();
    }
    @Override
    public void saveParameters(){
        service.getParameters().saveParameters();
    }
    @Override
    public boolean[] getWatchStyle() {
        return service.getParameters().getWatchStyle();
    }
    @Override
    public void setWatchStyle(boolean[] watchStyles) {
        service.getParameters().setWatchStyle(watchStyles);
    }
    @Override
    public int[] getWatchStyleIII() {
        return service.getParameters().getWatchStyleIII();
    }
    @Override
    public void setWatchStyleIII(int[] watchStyle) {
        service.getParameters().setWatchStyleIII(watchStyle);
    }
    @Override
    public int[] getWatchStyleIV() {
        return service.getParameters().getWatchStyleIV();
    }
    @Override
    public void setWatchStyleIV(int[] watchStyle) {
        service.getParameters().setWatchStyleIV(watchStyle);
    }
    @Override
    public int[] getWatchStyleV() {
        return service.getParameters().getWatchStyleV();
    }
    @Override
    public void setWatchStyleV(int[] watchStyle) {
        service.getParameters().setWatchStyleV(watchStyle);
    }
    @Override
    public int[] getWatchStyleVI() {
        return service.getParameters().getWatchStyleVI();
    }
    @Override
    public void setWatchStyleVI(int[] watchStyle) {
        service.getParameters().setWatchStyleVI(watchStyle);
    }

    @Override
    public int getTimeFormat() {
        return service.getParameters().getTimeFormat();
    }
    @Override
    public void setTimeFormat(int timeFormat) {
        service.getParameters().setTimeFormat(timeFormat);
    }

    @Override
    public boolean getRingerState() {
        return service.getParameters().getRingerState();
    }

    @Override
    public void setRingerState(boolean ringerOn) {
        service.getParameters().setRingerState(ringerOn);
    }

    @Override
    public boolean getVibratorState() {
        return service.getParameters().getVibratorState();
    }

    @Override
    public void setVibratorState(boolean vibratorOn) {
        service.getParameters().setVibratorState(vibratorOn);
    }

    @Override
    public boolean getCalendarState() {
        return service.getParameters().getCalendarState();
    }

    @Override
    public void setCalendarState(boolean calendarOn) {
        service.getParameters().setCalendarState(calendarOn);
    }

    @Override
    public int getBackLightState() {
        return service.getParameters().getBackLightState();
    }

    @Override
    public void setBackLightState(int backlight) {
        service.getParameters().setBackLightState(backlight);
    }

    @Override
    public int getCurrentStyle() {
        return service.getParameters().getCurrentStyle();
    }

    @Override
    public void setCurrentStyle(int curStyle) {
        service.getParameters().setCurrentStyle(curStyle);
    }

    /**
     * Passes the caller's Handler on to the service. The binder keeps no reference of its own, so
     * each call here is the only record of which handler was supplied.
     */
    public void setActivityHandler(Handler handler){
        service.setActivityHandler(handler);
    }

    public void setDeviceListHandler(Handler handler){
        service.setDeviceListHandler(handler);
    }

    public void scan(boolean start){
        service.scan(start);
    }

    public BluetoothGatt getBluetoothGatt(){
        return service.getBluetoothGatt();
    }

    /**
     * Calls the service's own stopForeground with true, while startForeground below goes through
     * the service's startServiceForeground method.
     */
    public void stopForeground(){
        service.stopForeground(true);
    }

    public void startForeground(){
        service.startServiceForeground();
    }

    public void startCameraOnWatch(){
        service.startCameraOnWatch();
    }

    /**
     * These two act on the reminder itself. The stored on/off preference is separate and is
     * changed through setStartDeviceLostReminder.
     */
    public void stopDeviceLostReminder(){
        service.stopDeviceLostReminder();
    }

    public void startDeviceLostReminder(){
        service.startDeviceLostReminder();
    }

    public void startSportDataRecording(){
        service.startSportDataRecording();
    }

    public void stopSportDataRecording(){
        service.stopSportDataRecording();
    }

    public void setManuallyDisconnect(boolean manual){
        service.setManualDisconnect(manual);
    }

    public void setBluetoothDevice(BluetoothDevice device){
        service.setBluetoothDevice(device);
    }

    @Override
    public boolean isStartDeviceLostReminder() {
        return service.getParameters().isStartDeviceLostReminder();
    }

    @Override
    public void setStartDeviceLostReminder(boolean lostWarn) {
        service.getParameters().setStartDeviceLostReminder(lostWarn);
    }

    @Override
    public boolean removeBond(BluetoothDevice device) {
        return false;
    }

    public boolean isConnected (BluetoothDevice device){
        return service.isConnected(device);
    }

    public void updateWeather(){
        service.updateWeather();
    }

    public void  startGetWeather (String name){
        service.startGetWeather(name);
    }

    public void requestStepAndWeight(){
        service.requestStepAndWeight();
    }
}
