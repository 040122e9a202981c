package com.mah.sdk;
parcelable MahProxyAddress;
