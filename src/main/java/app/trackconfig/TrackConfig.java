package app.trackconfig;

/**
 * 上报时用户配置的属性信息
 *
 */
public class TrackConfig {
    /*default config*/
    public static final TrackConfig DEFAULT_CONFIG = new TrackConfig();
    /*setting packageName*/
    private String packageName = "";
    /*setting versionName*/
    private String versionName = "";
    /*setting appName*/
    private String appName = "";
    /*configCode*/
    private int configCode;
    /*dataType*/
    private int dataType;

    /**
     * Only used for DEFAULT_CONFIG, so the string fields start as empty strings rather than null.
     */
    private TrackConfig() {
    }

    /**
     * Copies the builder fields as they are, so any field not set on the builder stays null here.
     */
    private TrackConfig(Builder builder) {
        this.configCode = builder.configCode;
        this.packageName = builder.packageName;
        this.versionName = builder.versionName;
        this.appName = builder.appName;
        this.dataType = builder.dataType;
    }

    /**
     * get AppName
     *
     * @return appName
     */
    public String getAppName() {
        return appName;
    }

    /**
     * set AppName
     *
     * @param newAppName newAppName
     */
    public void setAppName(String newAppName) {
        this.appName = newAppName;
    }

    /**
     * get AppVersion
     *
     * @return appVersion
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * set AppVersion
     *
     * @param newAppVersion newAppVersion
     */
    public void setVersionName(String newAppVersion) {
        this.versionName = newAppVersion;
    }

    /**
     * get ConfigCode
     *
     * @return configCode
     */
    public int getConfigCode() {
        return configCode;
    }

    /**
     * get DataType
     *
     * @return dataType
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * get PackageName
     *
     * @return packageName
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * set PackageName
     *
     * @param newPackageName newPackageName
     */
    public void setPackageName(String newPackageName) {
        this.packageName = newPackageName;
    }

    /**
     * 属性构建类
     *
     */
    public static class Builder {
        /*setting packageName*/
        private String packageName;
        /*setting versionName*/
        private String versionName;
        /*setting appName*/
        private String appName;
        /*configCode*/
        private int configCode = 0;
        /*dataType*/
        private int dataType;

        /**
         * 构造方法
         */
        public Builder() {
        }

        /**
         * build config
         *
         * @return TrackConfig
         */
        public TrackConfig build() {
            return new TrackConfig(this);
        }

        /**
         * setting appName
         *
         * @param appname appname
         * @return Builder
         */
        public TrackConfig.Builder setAppName(String appname) {
            this.appName = appname;
            return this;
        }

        /**
         * setting packageName
         *
         * @param packagename packagename
         * @return Builder
         */
        public TrackConfig.Builder setPackageName(String packagename) {
            // A null package name passed here makes the context fill it in later, because it is
            // treated as empty.
            this.packageName = packagename;
            return this;
        }


        /**
         * setting versionName
         *
         * @param appVersion appVersion
         * @return Builder
         */
        public TrackConfig.Builder setVersionName(String appVersion) {
            this.versionName = appVersion;
            return this;
        }
    }
}
