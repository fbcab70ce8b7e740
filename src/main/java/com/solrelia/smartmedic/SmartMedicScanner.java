/*
 * Contract for the engine's scanner: setting up and tearing down the SDK and engine, starting,
 * pausing, resuming and cancelling scans, scanning one or all packages, running retried scans that
 * return a result string, and holding the OnScanListener and scan mode.
 */
package com.solrelia.smartmedic;

/**
 * The engine's scanner (SmartMedicScannerImpl).
 */
public interface SmartMedicScanner {
	public void pause();

	public void resume();

	public void cancelScan();

	public boolean isReady();

	public boolean isPaused();

	public void startScan();

	public boolean startPackageScan(String packageName);

	public void scanPackagesIfReady();

	public void rescanAll();

	public void scanAllPackages(boolean conditional);

	public String runScanDefaultWithRetry(boolean checkOnly);

	public String runScanWithRetry(boolean arg, String[] xparam);

	public boolean destroySdk();

	public boolean initEngine();

	public void setListener(OnScanListener listener);

	public OnScanListener getListener();

	public void setEnabled(boolean enabled);

	public void setScanMode(String mode);

	public boolean isEngineAvailable();

	public void initSdk();

	public String scanPackageFast(String packageName);

	public String scanAppPackage(String packageName);
}
