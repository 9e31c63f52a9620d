package com.selvitro.internal;

// Runtime premium flag; set by UserLicense after each licence check.
public class LicenseState {

    private volatile boolean premiumUser = false;

    public boolean isPremiumUser() {
        return premiumUser;
    }

    public void setPremiumUser(boolean premium) {
        this.premiumUser = premium;
    }
}
