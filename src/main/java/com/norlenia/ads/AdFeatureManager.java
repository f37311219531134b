package com.norlenia.ads;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import unnamed.HashUtils;

/**
 * Manages the list of features that have been enabled for an ad view.
 */
public final class AdFeatureManager {

    /**
     * AdFeatureListener callback implemented by users in order to handle when
     * features are presented and enabled for ad view.
     */
    public static interface AdFeatureListener {

        /**
         * Presents the close button
         */
        public void enableCloseButtonFeature();
    }

    // Array that contains all AdFeature values.
    private static final int[] featureIds = { 368 };

    // The listener notified when a feature is enabled.
    private final AdFeatureListener listener;

    // The space ID the feature keys are checked against.
    private final String spaceId;

    // Set of features that have been loaded with respect to this AdFeatureManager.
    private Set<String> features;

    protected AdFeatureManager(AdFeatureListener listener, String spaceId) {
        this.listener = listener;
        this.spaceId = spaceId;
    }

    protected final boolean hasFeature(String feature) {
        // Returns false before any feature has been added.
        if (features == null || features.isEmpty()) {
            return false;
        }
        final boolean hasFeature = features.contains(feature);
        new StringBuilder("Checking for existance feature '").append(feature).append("': ").append(hasFeature).toString();
        return hasFeature;
    }

    public final void addFeature(String feature) {
        if (features == null) {
            features = new HashSet<String>();
        }
        features.add(feature);
        new StringBuilder("Feature '").append(feature).append("' added to list").toString();
        applyFeatures();
    }

    /**
     * Runs over every stored key on each add, so the listener fires again for keys that were
     * already applied. HashSet order is unspecified, so the key order varies.
     */
    private void applyFeatures() {
        for (String keyCode : features) {
            Integer dispatchCode = null;

            // Find the feature id whose derived key matches this feature key.
            for (int fc : featureIds) {
                Integer featureCode = Integer.valueOf(fc);

                // A derived code of null never equals a key, so a hashing failure counts as no
                // match.
                if (keyCode.equals(deriveFeatureCode(spaceId, featureCode.toString()))) {
                    dispatchCode = featureCode;
                    break;
                }
            }

            if (dispatchCode == null) {
                Log.w("NORLENIA:AdFeatureManager", "This feature key "
                        + keyCode
                        + "are not valid for your space ID!");
                // The first key that matches no id ends the whole pass, so any keys not yet
                // visited are not applied this time.
                return;
            }

            switch (dispatchCode.intValue()) {
            case 368:
                listener.enableCloseButtonFeature();
                break;
            default:
                new StringBuilder("There is no listener for code '").append(dispatchCode.intValue()).append("'").toString();
            }
        }
    }

    // Possibly null inputs.
    private static String deriveFeatureCode(String input1, String input2) {
        String checkKey1 = "7^002";
        String hashKey = buildKeySalt();
        checkKey1 = (input1) + checkKey1 + hashKey + 90;

        checkKey1 = (checkKey1 + String.class.getSimpleName() + "(&!" + input2);

        String intermediateOutput = null;
        try {
            intermediateOutput = HashUtils.encode(HashUtils.digest(checkKey1));
        }
        catch (final Exception ignore) {
            // Failure yields a null code.
        }

        return intermediateOutput;
    }

    // Possibly null return.
    private static String buildKeySalt() {
        String checkKey = "1a-281290";
        checkKey = checkKey + Math.sqrt(-1.0) + ArrayList.class.getSimpleName();
        // Drops the last three characters. The text is 9 + 3 ("NaN") + 9 characters, so 21 becomes
        // 18.
        checkKey = checkKey.substring(0, checkKey.length() - 3);

        String output = null;
        // The regex "." matches every character, so 18 characters become "&1" repeated 18 times.
        // The result depends only on the length.
        checkKey = checkKey.replaceAll(".", "&1");
        try {
            output = HashUtils.digest(HashUtils.encode(checkKey + 3690509));
        } catch (final Exception ignore) {
            // Failure yields a null salt.
        }

        return output;
    }
}
