// Stand-in for Google Play services fitness (not served here): where fitness data comes from.
package com.google.android.gms.fitness.data;

public final class DataSource {

    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final DataType dataType;
    private final int type;
    private final String name;
    private final String streamName;
    private final String appPackageName;

    private DataSource(Builder builder) {
        dataType = builder.dataType;
        type = builder.type;
        name = builder.name;
        streamName = builder.streamName;
        appPackageName = builder.appPackageName;
    }

    public DataType getDataType() {
        return dataType;
    }

    private String getStreamIdentifier() {
        return (type == TYPE_RAW ? "raw" : "derived") + ":" + dataType.getName() + ":"
                + (appPackageName == null ? "" : appPackageName) + ":" + (streamName == null ? "" : streamName);
    }

    /**
     * No equals is defined, so two sources built with the same settings are unequal; Play services
     * compares data sources by their stream identifier.
     */
    @Override
    public String toString() {
        return "DataSource{" + getStreamIdentifier() + (name == null ? "" : ", name=" + name) + "}";
    }

    public static final class Builder {
        private DataType dataType;
        private int type = -1;
        private String name;
        private String streamName;
        private String appPackageName;

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setStreamName(String streamName) {
            this.streamName = streamName;
            return this;
        }

        public Builder setAppPackageName(String packageName) {
            appPackageName = packageName;
            return this;
        }

        public DataSource build() {
            if (dataType == null) throw new IllegalStateException("Must set data type");
            if (type < 0) throw new IllegalStateException("Must specify a valid type");
            return new DataSource(this);
        }
    }
}
