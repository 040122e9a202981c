package app.ipc;
parcelable AuthInfo;
