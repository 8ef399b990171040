package udk.android.reader.pdf;

import android.content.Context;

/**
 * Paths and display size the reader engine starts with, filled by
 * LibConfiguration.lookupInitializeEnvironment.
 */
public class InitializeEnvironment {

	private Context context;
	private int displayWidth;
	private int displayHeight;
	private String tempDirPath;
	private String mediaTempDirPath;
	private String resourceDirPath;
	private String metaDirPath;
	private String fontsDirPath;
	private String cfgFilePath;
	private String versionDirPath;

	public Context getContext() { return context; }
	public void setContext(Context context) { this.context = context; }
	public int getDisplayWidth() { return displayWidth; }
	public void setDisplayWidth(int displayWidth) { this.displayWidth = displayWidth; }
	public int getDisplayHeight() { return displayHeight; }
	public void setDisplayHeight(int displayHeight) { this.displayHeight = displayHeight; }
	public String getTempDirPath() { return tempDirPath; }
	public void setTempDirPath(String tempDirPath) { this.tempDirPath = tempDirPath; }
	public String getMediaTempDirPath() { return mediaTempDirPath; }
	public void setMediaTempDirPath(String mediaTempDirPath) { this.mediaTempDirPath = mediaTempDirPath; }
	public String getResourceDirPath() { return resourceDirPath; }
	public void setResourceDirPath(String resourceDirPath) { this.resourceDirPath = resourceDirPath; }
	public String getMetaDirPath() { return metaDirPath; }
	public void setMetaDirPath(String metaDirPath) { this.metaDirPath = metaDirPath; }
	public String getFontsDirPath() { return fontsDirPath; }
	public void setFontsDirPath(String fontsDirPath) { this.fontsDirPath = fontsDirPath; }
	public String getCfgFilePath() { return cfgFilePath; }
	public void setCfgFilePath(String cfgFilePath) { this.cfgFilePath = cfgFilePath; }
	public String getVersionDirPath() { return versionDirPath; }
	public void setVersionDirPath(String versionDirPath) { this.versionDirPath = versionDirPath; }
}
