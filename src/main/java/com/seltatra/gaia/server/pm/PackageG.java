/*
 * A serializable record of one parsed guest package, written to the packages file together with
 * its settings.
 */
package com.seltatra.gaia.server.pm;

import java.io.Serializable;
import java.util.List;

public class PackageG implements Serializable {
    public String packageName;
    public String mVersionName;
    public int mVersionCode;
    public String[] splitCodePaths;
    public List<String> usesLibraries;
    /**
     * Left null by PackageParserG.parse.
     */
    public PackageSettingG mPackageSettingG;
}
