// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-*, not served): working replacement.
package com.amazonaws.regions;

/** An AWS region, known by its name (e.g. "us-east-1"). */
public final class Region {
    private final String name;

    private Region(String name) {
        this.name = name;
    }

    public static Region getRegion(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("No region name");
        }
        return new Region(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
