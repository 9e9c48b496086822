package com.seltatra.gaia.remote;

parcelable ApkInfo;
