/*
 * Builds the query URL for an ad request and checks it against a table of allowed parameters
 * before it is sent. An instance is filled through the nested Builder. createHTTPrequest then
 * assembles device, identifier, placement and targeting parameters through HTTPRequestBuilder and
 * passes the URL to checkUrl, rebuilding until it passes or five attempts are used. checkUrl looks
 * up each query parameter in the static PARAMS map, whose Validator entries judge the decoded
 * value. The nested enums supply the strings sent for targeting fields, and their validators
 * accept exactly those strings.
 */
package com.norlenia.ads;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.norlenia.location.AbstractLocationManager;
import com.norlenia.request.HTTPRequestBuilder;
import com.norlenia.utils.AdIdUtils;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.JarUtils;
import com.norlenia.utils.Log;
import com.norlenia.utils.Utils;
import com.norlenia.view.BannerRequest;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Overrides createHTTPrequest, setGps and isLocationEnabled from BannerRequest; the targeting
 * fields are filled only by Builder.getRequest or the setters below.
 */
public final class AdRequest extends BannerRequest implements Serializable {
    private static final String TAG = "NORLENIA:AdRequest";

    /**
     * Sent as the v parameter; the API_VERSION validator accepts only four-character integers, so
     * 5484 passes but 10000 would fail every request.
     */
    public static final String VERSION = "5484";
    public static final boolean DEBUG = true;

    private static final String URL_TEST_SERVER = "https://dsp-test.ads.example/api/service/mob?";
    private static final String URL_PRODUCTION_SERVER = "https://dsp.ads.example/mob?";

    /**
     * Written on every createHTTPrequest call and read through getLastRequest; volatile so a
     * reader on another thread sees the latest write. Until the first request it holds the
     * class-load time as text.
     */
    private static volatile String LAST_REQUEST = new Date().toString();

    @Deprecated
    public static String getLastRequest() {
        return LAST_REQUEST;
    }

    private List<String> keywords;
    private Gender gender;
    private Integer age;
    private Date birthDay;

    private Income income;
    private Ethnicity ethnicity;
    private Education education;
    private MaritalStatus maritalStatus;
    private GenderInterest genderInterest;

    /**
     * Builder fills both maps as EnumMaps, and each entry becomes a query parameter named by its
     * key's string.
     */
    private Map<UserIdentifier, String> userIds;
    private Map<PlacementDescription, String> ext;

    private Location gps;
    /**
     * Consulted only when no explicit gps is set; chooseLocation then asks AbstractLocationManager
     * for a location.
     */
    private boolean mAllowLocation = true;

    /**
     * Upper bound on build attempts in createHTTPrequest; with 5, a request that never validates
     * is built five times and the fifth result is still returned.
     */
    private static int REQUEST_BUILD_RETRY_COUNT = 5;

    /**
     * Every query parameter name must also be registered in PARAMS, or checkUrl reports it as
     * unexpected and fails the whole request.
     */
    private static final String PARAM_API_VERSION = "v";
    private static final String PARAM_AD_SPACE = "p";
    private static final String PARAM_SITE_TYPE = "sitetype";
    private static final String PARAM_BANNER_COUNT = "num";
    private static final String PARAM_FORMAT = "format";
    private static final String PARAM_IDFA = "idfa";
    private static final String PARAM_IDFA_TRACKING = "idfatracking";
    private static final String PARAM_IMEI = "imei";
    private static final String PARAM_DEVICE_ID_SHA1 = "didsha1";
    private static final String PARAM_DEVICE_ID_MD5 = "didmd5";
    private static final String PARAM_ANDROID_ID = "androidid";
    private static final String PARAM_ANDROID_ID_SHA1 = "dpidsha1";
    private static final String PARAM_ANDROID_ID_MD5 = "dpidmd5";
    private static final String PARAM_MAC_MD5 = "macmd5";
    private static final String PARAM_MAC_SHA1 = "macsha1";
    private static final String PARAM_UID = "uid";
    private static final String PARAM_CARRIER = "op";
    private static final String PARAM_CARRIER_CODE = "carriercode";
    private static final String PARAM_NET_TYPE = "connectiontype";
    private static final String PARAM_HEIGHT = "h";
    private static final String PARAM_WIDTH = "w";
    private static final String PARAM_RESOLUTION = "resolution";
    private static final String PARAM_TESTING = "testmode";
    private static final String PARAM_DISPLAYED_NAME = "displayname";
    private static final String PARAM_APP_NAME = "appname";
    private static final String PARAM_PERMISSIONS = "permissions";
    private static final String DEVICE_MODEL = "devicemodel";
    private static final String DEVICE_MAKE = "devicemake";
    /**
     * Birth dates are sent as eight digits, e.g. 15 March 1990 becomes 19900315, which is why
     * BIRTH_DAY can use the INTEGER validator.
     */
    private static final String BIRTH_DAY_FORMAT = "yyyyMMdd";
    private static final String AGE = "age";
    private static final String BIRTH_DAY = "dob";
    private static final String KEYWORDS = "keywords";
    private static final String GENDER = "gen";
    private static final String INCOME = "income";
    private static final String ETHNICITY = "ethnicity";
    private static final String EDUCATION = "education";
    private static final String GENDER_INTEREST = "gendersought";
    private static final String MARITAL_STATUS = "maritalstatus";
    private static final String GPS = "gps";

    protected AdRequest() {
    }

    @Override
    protected String createHTTPrequest(Context context, Dimension adDimensions, String adSpaceId, int bannerCount, String format, boolean testmode) {
        // Errors thrown during initialisation are swallowed so that a request is still built.
        try {
            JarUtils.init(context);
        } catch (Error ignored) {
        }
        // Rebuild until the request passes validation or the retries run out
        int tryNumber = 0;
        String request;
        do {
            request = buildHTTPrequest(context, adDimensions, adSpaceId, bannerCount, format, testmode);
            // Each attempt recomputes every device and location value, so a later attempt can pass
            // where an earlier one failed.
            if (checkUrl(request)) {
                break;
            }
            tryNumber++;
        } while (tryNumber < REQUEST_BUILD_RETRY_COUNT);
        // Only the stored copy gets the time suffix, e.g. a URL ending in num=1 is kept as
        // ...num=1&date=14:03:27; the returned URL is unchanged.
        LAST_REQUEST = request + "&date=" + (new SimpleDateFormat("HH:mm:ss")).format(new Date());
        return request;
    }

    /**
     * Adds the targeting fields on top of the base parameters: the enum fields as their wire
     * strings, keywords joined by Utils.collectionToString, then every placement description and
     * user identifier entry under its enum's string key.
     */
    private String buildHTTPrequest(Context context, Dimension adDimensions, String adSpaceId, int bannerCount, String format, boolean testmode) {
        HTTPRequestBuilder request = buildBaseHTTPRequest(context, adDimensions, adSpaceId, bannerCount, format, testmode);
        try {
            request.add(AGE, age)
                    .add(GPS, chooseLocation(context))
                    .add(KEYWORDS, Utils.collectionToString(keywords))
                    .add(EDUCATION, education)
                    .add(ETHNICITY, ethnicity)
                    .add(MARITAL_STATUS, maritalStatus)
                    .add(GENDER, gender)
                    .add(GENDER_INTEREST, genderInterest)
                    .add(INCOME, income);

            // With EnumMaps from Builder, entries come out in enum declaration order, e.g. ext1
            // before ext3.
            for (Map.Entry<PlacementDescription, String> e : ext.entrySet()) {
                request.add(e.getKey().toString(), e.getValue());
            }

            for (Map.Entry<UserIdentifier, String> e : userIds.entrySet()) {
                request.add(e.getKey().toString(), e.getValue());
            }

            if (birthDay != null) {
                // A new formatter is made per call because SimpleDateFormat instances are not
                // thread-safe.
                SimpleDateFormat birthDayFormat = new SimpleDateFormat(BIRTH_DAY_FORMAT);
                request.add(BIRTH_DAY, birthDayFormat.format(birthDay));
            }
        } catch (UnsupportedEncodingException ignored) {
        }
        // If an encoding failure cut the chain short, the parameters added before it are still
        // built into the URL.
        return request.build();
    }

    /**
     * Produces the placement and identity parameters every request carries: ad space, banner
     * count, format, test flag, advertising id, tracking flag, uid and size. It then logs the
     * request with a masked space id.
     */
    private HTTPRequestBuilder buildBaseHTTPRequest(Context context, Dimension adDimensions, String adSpaceId, int bannerCount, String format, boolean testmode) {
        HTTPRequestBuilder request = createDefaultRequest(context, testmode);
        try {
            request.add(PARAM_AD_SPACE, adSpaceId)
                    .add(PARAM_BANNER_COUNT, bannerCount + "")
                    .add(PARAM_FORMAT, format)
                    .add(PARAM_TESTING, Boolean.toString(testmode));

            // Starts null, so without a context the Android id fallback below always applies.
            String uid = null;
            if (context != null) {
                AdIdUtils.GoogleAdState googleAd = AdIdUtils.getGoogleAdState(context);
                request.add(PARAM_IDFA, googleAd.getIdfa());
                if (googleAd.isLimitAd() != null) {
                    // isLimitAd true sends 0 and false sends 1; when the state is null no
                    // idfatracking parameter is sent, matching IDFA_TRACKING accepting only 0 or
                    // 1.
                    request.add(PARAM_IDFA_TRACKING, googleAd.isLimitAd() ? 0 : 1);
                }
                uid = googleAd.getIdfa();
            }

            // The advertising id seeds the uid unless it is missing or extended ids are allowed;
            // in both of those cases the Android id replaces it.
            if (uid == null || AdIdUtils.isExtendedIdsAllowed(context)) {
                uid = DeviceUtils.getAndroidId(context);
            }
            // The sent uid is derived from the seed by DeviceUtils.getUuid rather than being the
            // seed itself.
            request.add(PARAM_UID, DeviceUtils.getUuid(context, uid));

            // Without dimensions no h or w is sent, and the log line below prints null for the
            // size.
            if (adDimensions != null) {
                request.add(PARAM_HEIGHT, String.valueOf(adDimensions.getHeight()))
                        .add(PARAM_WIDTH, String.valueOf(adDimensions.getWidth()));
            }
        } catch (UnsupportedEncodingException ignored) {
        }

        // Logging has its own try so a runtime failure while formatting the message cannot stop
        // the builder from being returned.
        try {
            String dimension = null;
            if (adDimensions != null) {
                dimension = adDimensions.getWidth() + "x" + adDimensions.getHeight();
            }

            Log.info(TAG, "Requesting banner: " + dimension + ", testmode=" + testmode + ", spaceID=" + getHiddenSpaceId(adSpaceId));
        } catch (RuntimeException e) {
        }

        return request;
    }

    /**
     * Masks all but the last two characters of a space id for logs: 12345 becomes ***45, a
     * two-character id such as 42 becomes *2, a single character becomes *, and null stays null.
     */
    private static String getHiddenSpaceId(String spaceId) {
        String hiddenSpaceId = null;
        if (spaceId != null) {
            int length = spaceId.length();
            if (length > 1) {
                if (length == 2) {
                    hiddenSpaceId = "*" + spaceId.substring(1);
                } else {
                    // For length 5 this is 3, so the loop writes three stars and substring(3)
                    // keeps the final two characters.
                    int hiddenDigits = spaceId.length() - 2;
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < hiddenDigits; i++) {
                        builder.append("*");
                    }
                    builder.append(spaceId.substring(hiddenDigits));
                    hiddenSpaceId = builder.toString();
                }
            } else {
                hiddenSpaceId = "*";
            }
        }
        return hiddenSpaceId;
    }

    /**
     * Starts a builder on the test or production host and adds device make and model, API version,
     * site type, device and network identifiers, app names, carrier, network type, density and
     * permissions.
     */
    private HTTPRequestBuilder createDefaultRequest(Context context, boolean testmode) {
        String host = getServerUrl(testmode);

        HTTPRequestBuilder request = new HTTPRequestBuilder(host);
        try {
            // Site type is fixed at 2 because the SITE_TYPE validator accepts no other value.
            request.add(DEVICE_MAKE, DeviceUtils.getDevicemake())
                    .add(DEVICE_MODEL, Build.MODEL)
                    .add(PARAM_API_VERSION, VERSION)
                    .add(PARAM_SITE_TYPE, "2")
                    .add(PARAM_ANDROID_ID, DeviceUtils.getAndroidId(context))
                    .add(PARAM_ANDROID_ID_SHA1, DeviceUtils.getDpidSHA1(context))
                    .add(PARAM_ANDROID_ID_MD5, DeviceUtils.getDpidMD5(context))
                    .add(PARAM_IMEI, DeviceUtils.getDeviceIMEI(context))
                    .add(PARAM_DEVICE_ID_SHA1, DeviceUtils.getDidSHA1(context))
                    .add(PARAM_DEVICE_ID_MD5, DeviceUtils.getDidMD5(context))
                    .add(PARAM_MAC_MD5, DeviceUtils.getMacMD5(context))
                    .add(PARAM_MAC_SHA1, DeviceUtils.getMacSHA1(context))
                    .add(PARAM_APP_NAME, DeviceUtils.getPackageName(context))
                    .add(PARAM_DISPLAYED_NAME, DeviceUtils.getDisplayedName(context))
                    .add(PARAM_CARRIER, DeviceUtils.getCarrierName(context))
                    .add(PARAM_CARRIER_CODE, DeviceUtils.getCarrierCode(context))
                    .add(PARAM_NET_TYPE, DeviceUtils.getNetworkType(context))
                    .add(PARAM_RESOLUTION, DeviceUtils.getDeviceDensityPrefix(context))
                    .add(PARAM_PERMISSIONS, DeviceUtils.getPermissions(context));
        } catch (UnsupportedEncodingException ignored) {
        }
        return request;
    }

    /**
     * Returns latitude and longitude joined by a comma, or null when there is no context or no
     * location.
     */
    private String chooseLocation(Context context) {
        if (context == null) {
            return null;
        }

        // A location set on this request takes priority over the one from AbstractLocationManager,
        // which is asked only while location is enabled. A null context yields no gps parameter.
        Location loc = gps == null && mAllowLocation ? AbstractLocationManager.getLocation(context) : gps;
        String location = null;

        if (loc != null) {
            // A fix at 59.93 north, 30.31 east gives 59.93,30.31, the two-part form the GPS
            // validator splits on the comma.
            location = loc.getLatitude() + "," + loc.getLongitude();
        }
        return location;
    }

    @Override
    public void setGps(Location gps) {
        if (gps == null) {
            return;
        }
        this.gps = gps;
    }

    public Location getGps() {
        return gps;
    }

    @Override
    public boolean isLocationEnabled() {
        return mAllowLocation;
    }

    /**
     * Stops only the fallback lookup in chooseLocation; an explicitly set gps is still sent.
     */
    public void disableLocation() {
        mAllowLocation = false;
    }

    public void enableLocation() {
        mAllowLocation = true;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(Date birthDay) {
        this.birthDay = birthDay;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    /**
     * The same flag is also sent as testmode, so host and parameter always agree.
     */
    protected String getServerUrl(boolean testmode) {
        return testmode ? URL_TEST_SERVER : URL_PRODUCTION_SERVER;
    }

    /**
     * Each enum's toString returns its wire value, which the matching Validator compares against;
     * changing a value here changes both what is sent and what passes.
     */
    public enum Gender {
        MALE("m"),
        FEMALE("f"),
        OTHER("u");

        private final String value;

        Gender(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum Income {
        LESS_THAN_15("lt15"),
        FROM_15_TO_25("15to24"),
        FROM_25_TO_40("25to39"),
        FROM_40_TO_60("40to59"),
        FROM_60_TO_75("60to75"),
        FROM_75_TO_100("75to100"),
        MORE_THAN_100("mt100");

        private final String value;

        Income(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }


    }

    public enum Education {
        SECONDARY_UNFINISHED("ltsecondary"),
        SECONDARY("secondary"),
        UNIVERSITY("university"),
        ADVANCED("advanced");

        private final String value;

        Education(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

    }

    public enum GenderInterest {
        MALE("m"),
        FEMALE("f"),
        BOTH("b");

        private final String value;

        GenderInterest(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum MaritalStatus {
        SINGLE("s"),
        MARRIED("m"),
        DIVORCED("d");

        private final String value;

        MaritalStatus(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum Ethnicity {
        WHITE("white"),
        MIDDLE_EASTERN("middleeastern"),
        BLACK("black"),
        LATINO("latino"),
        SOUTH_ASIAN("southasian"),
        ORIENTAL("oriental"),
        OTHER("other");

        private final String value;

        Ethnicity(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * The keys ext1 to ext5 are registered in PARAMS with Validator.TRUE, so any non-empty value
     * passes.
     */
    public enum PlacementDescription {
        EXT1("ext1"),
        EXT2("ext2"),
        EXT3("ext3"),
        EXT4("ext4"),
        EXT5("ext5");

        private final String value;

        PlacementDescription(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

    }

    /**
     * Their strings become parameter names registered with Validator.TRUE in the static block
     * below.
     */
    public enum UserIdentifier {
        VK("vk_id"),
        FACEBOOK("fb_id"),
        GPLUS("gp_id"),
        TWITTER("tw_id"),
        ODNOKLASSNIKI("od_id");

        private final String value;

        UserIdentifier(String id) {
            this.value = id;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Collects targeting data and hands it to a new AdRequest in getRequest. The two maps start
     * empty, so a built request has non-null ext and userIds for buildHTTPrequest to iterate.
     */
    public static class Builder {
        private List<String> mKeywords;
        private Integer mAge;
        private Date mBirthDay;
        private Gender mGender;
        private Ethnicity mEthnicity;
        private Education mEducation;
        private Income mIncome;
        private MaritalStatus mMaritalStatus;
        private GenderInterest mGenderInterest;
        private Location mGps;
        private Map<PlacementDescription, String> mExt = new EnumMap<PlacementDescription, String>(PlacementDescription.class);
        private Map<UserIdentifier, String> mUserIds = new EnumMap<UserIdentifier, String>(UserIdentifier.class);

        /**
         * Copies the collection into a new list without removing duplicates, replacing any earlier
         * keywords.
         */
        public Builder setKeywords(Collection<String> keywords) {
            this.mKeywords = new ArrayList<String>(keywords);
            return this;
        }

        /**
         * Creates the list on first use and skips a keyword already present, e.g. adding sport
         * twice keeps one entry; after setKeywords it appends to the copied list.
         */
        public Builder addKeyword(String keyWord) {
            if (this.mKeywords == null) {
                this.mKeywords = new LinkedList<String>();
            }
            if (!this.mKeywords.contains(keyWord)) {
                this.mKeywords.add(keyWord);
            }
            return this;
        }

        public Builder setBirthDay(Date birthDay) {
            this.mBirthDay = birthDay;
            return this;
        }

        public Builder setGender(Gender gender) {
            this.mGender = gender;
            return this;
        }

        public Builder setIncome(Income income) {
            this.mIncome = income;
            return this;
        }

        public Builder setEducation(Education education) {
            this.mEducation = education;
            return this;
        }

        public Builder setGps(Location loc) {
            this.mGps = loc;
            return this;
        }

        public Builder setMaritalStatus(MaritalStatus maritalStatus) {
            this.mMaritalStatus = maritalStatus;
            return this;
        }

        public Builder setGenderInterest(GenderInterest genderInterest) {
            this.mGenderInterest = genderInterest;
            return this;
        }

        public Builder setAge(Integer age) {
            this.mAge = age;
            return this;
        }

        public Builder setEthnicity(Ethnicity ethnicity) {
            this.mEthnicity = ethnicity;
            return this;
        }

        /**
         * A second call with the same identifier replaces the earlier value; the same holds for
         * placement descriptions.
         */
        public Builder addUserIdentifier(UserIdentifier id, String userId) {
            this.mUserIds.put(id, userId);
            return this;
        }

        public Builder addPlacementDescription(PlacementDescription key, String value) {
            this.mExt.put(key, value);
            return this;
        }

        /**
         * Fields are assigned by reference, so the request shares the keyword list and both maps
         * with this builder.
         */
        public AdRequest getRequest() {
            AdRequest request = new AdRequest();

            request.keywords = this.mKeywords;
            request.age = this.mAge;
            request.birthDay = this.mBirthDay;
            request.gender = this.mGender;
            request.income = this.mIncome;
            request.ethnicity = this.mEthnicity;
            request.education = this.mEducation;
            request.genderInterest = this.mGenderInterest;
            request.maritalStatus = this.mMaritalStatus;
            request.gps = this.mGps;

            request.ext = this.mExt;
            request.userIds = this.mUserIds;
            return request;
        }

    }

    /**
     * Checks the URL-decoded value of one query parameter; the constants below are the checks that
     * PARAMS assigns.
     */
    private interface Validator {
        boolean validate(String value);

        Validator TRUE = new Validator() {
            @Override
            public boolean validate(String value) {
                return true;
            }
        };
        Validator INTEGER = new Validator() {
            @Override
            public boolean validate(String value) {
                return validateInteger(value);
            }
        };
        Validator BOOLEAN = new Validator() {

            @Override
            public boolean validate(String value) {
                try {
                    Boolean.valueOf(value);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        };
        /**
         * Requires exactly four characters that parse as a long, e.g. 5484.
         */
        Validator API_VERSION = new Validator() {
            @Override
            public boolean validate(String value) {
                if (value.length() != 4) {
                    return false;
                }
                return validateInteger(value);
            }
        };
        Validator SITE_TYPE = new Validator() {

            @Override
            public boolean validate(String value) {
                return (value.equals("2"));
            }
        };
        /**
         * Only these four format names pass; any other format argument makes checkUrl fail.
         */
        Validator FORMAT = new Validator() {

            @Override
            public boolean validate(String value) {
                return ("standard".equals(value) || "interstitial".equals(value)|| "floating".equals(value)|| "vast_2_0".equals(value));
            }
        };
        Validator IDFA_TRACKING = new Validator() {

            @Override
            public boolean validate(String value) {
                return ("1".equals(value) || "0".equals(value));
            }
        };
        /**
         * Expects two integer parts around one hyphen: 250-01 passes, while 25001 splits into one
         * part and fails.
         */
        Validator CARRIER_CODE = new Validator() {

            @Override
            public boolean validate(String value) {
                String[] vals = value.split("-");
                if (vals.length != 2) {
                    return false;
                }
                return validateInteger(vals[0]) && validateInteger(vals[1]);
            }
        };
        /**
         * Accepts only a Gender wire value; the other enum validators below use the same loop over
         * their own enum's values.
         */
        Validator GENDER = new Validator() {

            @Override
            public boolean validate(String value) {
                for (Gender g : Gender.values()) {
                    if (value.equals(g.value)) {
                        return true;
                    }
                }
                return false;
            }
        };
        Validator ETHNICITY = new Validator() {

            @Override
            public boolean validate(String value) {
                for (Ethnicity e : Ethnicity.values()) {
                    if (value.equals(e.value)) {
                        return true;
                    }
                }
                return false;
            }
        };
        Validator INCOME = new Validator() {

            @Override
            public boolean validate(String value) {
                for (Income i : Income.values()) {
                    if (value.equals(i.value)) {
                        return true;
                    }
                }
                return false;
            }
        };
        Validator EDUCATION = new Validator() {

            @Override
            public boolean validate(String value) {
                for (Education e : Education.values()) {
                    if (value.equals(e.value)) {
                        return true;
                    }
                }
                return false;
            }
        };
        Validator MARITAL_STATUS = new Validator() {

            @Override
            public boolean validate(String value) {
                for (MaritalStatus m : MaritalStatus.values()) {
                    if (value.equals(m.value)) {
                        return true;
                    }
                }
                return false;
            }
        };
        Validator GENDER_INTEREST = new Validator() {

            @Override
            public boolean validate(String value) {
                for (GenderInterest g : GenderInterest.values()) {
                    if (value.equals(g.value)) {
                        return true;
                    }
                }
                return false;
            }
        };

        /**
         * Splits on commas and needs the first two parts to parse as doubles; a value with no
         * comma fails because reading vals[1] throws and is caught.
         */
        static final Validator GPS = new Validator() {

            @Override
            public boolean validate(String value) {
                String[] vals = value.split(",");
                try {
                    Double.valueOf(vals[0]);
                    Double.valueOf(vals[1]);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        };
    }

    /**
     * Maps every allowed query parameter name to its value check; a name missing here makes
     * checkUrl fail.
     */
    private static final Map<String, Validator> PARAMS = new HashMap<String, Validator>();

    static {
        PARAMS.put(PARAM_API_VERSION, Validator.API_VERSION);
        PARAMS.put(PARAM_AD_SPACE, Validator.INTEGER);
        PARAMS.put(PARAM_SITE_TYPE, Validator.SITE_TYPE);
        PARAMS.put(PARAM_BANNER_COUNT, Validator.INTEGER);
        PARAMS.put(PARAM_FORMAT, Validator.FORMAT);
        PARAMS.put(PARAM_IDFA, Validator.TRUE);
        PARAMS.put(PARAM_IDFA_TRACKING, Validator.IDFA_TRACKING);
        PARAMS.put(PARAM_IMEI, Validator.TRUE);
        PARAMS.put(PARAM_DEVICE_ID_SHA1, Validator.TRUE);
        PARAMS.put(PARAM_DEVICE_ID_MD5, Validator.TRUE);
        PARAMS.put(PARAM_ANDROID_ID, Validator.TRUE);
        PARAMS.put(PARAM_ANDROID_ID_SHA1, Validator.TRUE);
        PARAMS.put(PARAM_ANDROID_ID_MD5, Validator.TRUE);
        PARAMS.put(PARAM_MAC_MD5, Validator.TRUE);
        PARAMS.put(PARAM_MAC_SHA1, Validator.TRUE);
        PARAMS.put(PARAM_UID, Validator.TRUE);
        PARAMS.put(PARAM_CARRIER, Validator.TRUE);
        PARAMS.put(PARAM_CARRIER_CODE, Validator.CARRIER_CODE);
        PARAMS.put(PARAM_NET_TYPE, Validator.TRUE);
        PARAMS.put(PARAM_HEIGHT, Validator.INTEGER);
        PARAMS.put(PARAM_WIDTH, Validator.INTEGER);
        PARAMS.put(PARAM_RESOLUTION, Validator.TRUE);
        PARAMS.put(PARAM_TESTING, Validator.BOOLEAN);
        PARAMS.put(PARAM_DISPLAYED_NAME, Validator.TRUE);
        PARAMS.put(PARAM_APP_NAME, Validator.TRUE);
        PARAMS.put(PARAM_PERMISSIONS, Validator.TRUE);
        PARAMS.put(DEVICE_MODEL, Validator.TRUE);
        PARAMS.put(DEVICE_MAKE, Validator.TRUE);
        PARAMS.put(BIRTH_DAY, Validator.INTEGER);
        PARAMS.put(AGE, Validator.INTEGER);
        PARAMS.put(KEYWORDS, Validator.TRUE);
        PARAMS.put(GENDER, Validator.GENDER);
        PARAMS.put(INCOME, Validator.INCOME);
        PARAMS.put(ETHNICITY, Validator.ETHNICITY);
        PARAMS.put(EDUCATION, Validator.EDUCATION);
        PARAMS.put(GENDER_INTEREST, Validator.GENDER_INTEREST);
        PARAMS.put(MARITAL_STATUS, Validator.MARITAL_STATUS);
        PARAMS.put(GPS, Validator.GPS);

        // Placement and user identifier keys are registered from the enums, so adding an enum
        // constant also allows it in requests.
        for (PlacementDescription e : PlacementDescription.values()) {
            PARAMS.put(e.toString(), Validator.TRUE);
        }

        for (UserIdentifier uid : UserIdentifier.values()) {
            PARAMS.put(uid.toString(), Validator.TRUE);
        }
    }


    /**
     * Parses the URL, splits its query on & and each pair on =, and looks each name up in PARAMS.
     * It logs every bad parameter rather than stopping at the first. It returns false if any pair
     * is malformed, unknown or rejected, if there is no query, or if the URL cannot be parsed.
     */
    public static boolean checkUrl(String url) {
        boolean result = true;
        try {
            URL link = new URL(url);
            String query = link.getQuery();
            // A URL with no query part fails at once.
            if (query == null) {
                Log.error_(TAG, "ERROR - request without query: " + url);
                return false;
            }

            String[] params = query.split("&");

            for (String param : params) {
                // A pair with an empty value, such as keywords=, splits into one element and
                // counts as malformed.
                String[] paramPair = param.split("=");

                if (paramPair.length != 2) {
                    result = false;
                    Log.error_(TAG, "Illegal param pare in query: " + param);
                    continue;
                }

                Validator v = PARAMS.get(paramPair[0]);
                if (v == null) {
                    result = false;
                    Log.error_(TAG, "Unexpected param: " + paramPair[0]);
                    continue;
                }

                // Values are decoded as UTF-8 before checking, so percent-encoded characters are
                // validated in plain form.
                boolean valid = v.validate(URLDecoder.decode(paramPair[1], "utf-8"));
                if (!valid) {
                    result = false;
                    Log.error_(TAG, "Unexpected param '" + paramPair[0] + "' value: " + paramPair[1]);
                }
            }
        } catch (Exception ex) {
            Log.error_(TAG, "Unparseable request: " + url);
            result = false;
        }

        return result;

    }

    /**
     * Parses as a long, so values past the int range such as 9999999999 still pass, while decimals
     * or empty text fail.
     */
    static boolean validateInteger(String value) {
        try {
            Long.valueOf(value);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
