package app.ipc;
parcelable ProxyStartConfig;
