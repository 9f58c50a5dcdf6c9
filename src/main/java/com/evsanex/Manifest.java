package com.evsanex;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * This permission name begins with the application id.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.skyhorseapps.ortodox.permission.C2D_MESSAGE";
    }
}
