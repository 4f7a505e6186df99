package ru.talvovan.metaltorg.db;

/**
 * The kind of app this build is: the plain app, or one of the kinds made for a single organization
 * (RVS center of one organization, inner-organization app) or a single community.
 */
public class MarketAppInfo {

    public static final int APP_KIND_PLAIN = 0;
    public static final int APP_KIND_RVS_CENTER_ONE_ORG = 1;
    public static final int APP_KIND_INNER_ORG = 2;
    public static final int APP_KIND_INNER_COM = 3;

    public static int appKind = APP_KIND_PLAIN;

    public static boolean isRVSCenterOneOrg() {
        return appKind == APP_KIND_RVS_CENTER_ONE_ORG;
    }

    public static boolean isInnerOrgApp() {
        return appKind == APP_KIND_INNER_ORG;
    }

    public static boolean isInnerComApp() {
        return appKind == APP_KIND_INNER_COM;
    }
}
