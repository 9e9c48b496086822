package com.seltatra.gaia.remote;

parcelable InstallResult;
