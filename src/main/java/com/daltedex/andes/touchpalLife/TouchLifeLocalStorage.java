/*
 * A static front end to one shared WebSearchLocalStorage holding city, address and location
 * values. init creates the store on its first call and runs updateGeo, which copies location data
 * from preferences only when their change flags are set. Getters and setters throw
 * NullPointerException with NONE_INIT before init. Before init, save and updateGeo do nothing, and
 * isInit reports the state. Because the store returns "" for missing keys, getGeoCity, getAddr,
 * getLatitude and getLongitude give "" rather than null.
 */
package com.daltedex.andes.touchpalLife;

import android.content.Context;
import android.text.TextUtils;

import com.daltedex.andes.utils.PrefUtil;

import org.json.JSONArray;

public class TouchLifeLocalStorage {

    /**
     * Created once by init and never reassigned; every static method reads it.
     */
    private static WebSearchLocalStorage mLocalStorage = null;
    private static final String NONE_INIT = "mLocalStorage should be initialize!";

    /**
     * Keys under which updateGeo writes values into the store.
     */
    public final static String NATIVE_PARAM_ADDR = "native_param_addr";
    public final static String NATIVE_PARAM_ADDR_CACHE_TIME = "native_param_addr_cache_time";
    public final static String NATIVE_PARAM_LATITUDE = "native_param_latitude";
    public final static String NATIVE_PARAM_LONGITUDE = "native_param_longitude";
    public final static String NATIVE_PARAM_LOCATION = "native_param_location";
    public final static String NATIVE_PARAM_LOCATE_CACHE_TIME = "native_param_locate_cache_time";
    public final static String NATIVE_PARAM_CITY = "native_param_city";
    private static final String TAG = "ycs "+TouchLifeLocalStorage.class.getSimpleName();

    /**
     * GEO_CITY always takes the city derived from location, while CITY takes it only while empty.
     * CITY_DEFAULT is what getCity returns for an empty CITY, and NONE_GEO is the fallback for a
     * missing latitude or longitude preference.
     */
    public final static String CITY = "city";
    public final static String GEO_CITY = "geo_city";
    public final static String CITY_DEFAULT = "全国";
    public final static String NONE_GEO = "-1";

    public static WebSearchLocalStorage getInstance() {
        if (mLocalStorage == null) {
            throw new NullPointerException(NONE_INIT);
        }
        return mLocalStorage;
    }

    public static boolean isInit(){
        return mLocalStorage != null;
    }

    public static void init(Context context) {
        // Later calls are ignored, so a second context never replaces the first store.
        if (mLocalStorage == null) {
            mLocalStorage = new WebSearchLocalStorage(context);

            //init to cache default city and geo
            updateGeo();

        }
    }

    public static void save() {
        if (mLocalStorage != null) {
            mLocalStorage.save();
        }
    }

    /**
     * Three independent preference flags mark location, city and address as changed. Each flag is
     * reset before its values are copied, so each change is applied once.
     */
    public static void updateGeo(){
        if (mLocalStorage != null){
            Boolean geoUpdated = PrefUtil.getKeyBoolean("websearch_loc_changed",false);
            if(geoUpdated){
                PrefUtil.setKey("websearch_loc_changed",false);
                // Latitude and longitude are also packed into a two-element JSON array string, for
                // example ["31.2","121.4"], or ["-1","-1"] when neither preference exists.
                JSONArray json = new JSONArray().put(PrefUtil.getKeyString("websearch_loc_latitude",NONE_GEO))
                                                .put(PrefUtil.getKeyString("websearch_loc_longitude",NONE_GEO));
                mLocalStorage.put(NATIVE_PARAM_LATITUDE, PrefUtil.getKeyString("websearch_loc_latitude",NONE_GEO));
                mLocalStorage.put(NATIVE_PARAM_LONGITUDE, PrefUtil.getKeyString("websearch_loc_longitude",NONE_GEO));
                mLocalStorage.put(NATIVE_PARAM_LOCATION, json.toString());
                mLocalStorage.put(NATIVE_PARAM_LOCATE_CACHE_TIME, PrefUtil.getKeyString("websearch_loc_timestamp", ""));
            }

            Boolean cityUpdated = PrefUtil.getKeyBoolean("websearch_city_changed",false);
            if(cityUpdated){
                PrefUtil.setKey("websearch_city_changed",false);
                String _city = PrefUtil.getKeyString("websearch_loc_city", "");
                String city = mLocalStorage.get(CITY);
                // GEO_CITY gets the city with every occurrence of the literal suffix character
                // removed, while NATIVE_PARAM_CITY keeps the raw value. CITY is filled only when
                // empty, so a value set by setCity survives.
                String _geoCity = _city.replace("市","");
                mLocalStorage.put(NATIVE_PARAM_CITY, _city);
                mLocalStorage.put(GEO_CITY, _geoCity);
                if (TextUtils.isEmpty(city)){
                    mLocalStorage.put(CITY, _geoCity);
                }
            }

            Boolean addrUpdated = PrefUtil.getKeyBoolean("websearch_addr_changed",false);
            if (addrUpdated){
                PrefUtil.setKey("websearch_addr_changed", false);
                mLocalStorage.put(NATIVE_PARAM_ADDR, PrefUtil.getKeyString("websearch_loc_addr", ""));
                // The address cache time is the moment of copying in epoch milliseconds, unlike
                // the location time, which comes from a preference.
                mLocalStorage.put(NATIVE_PARAM_ADDR_CACHE_TIME, String.valueOf(System.currentTimeMillis()));
            }
        }
    }

    public static String getCity(){
        if (mLocalStorage != null) {
            String city = mLocalStorage.get(CITY);
            // An empty or missing CITY falls back to CITY_DEFAULT.
            if (TextUtils.isEmpty(city)) {
                city = CITY_DEFAULT;
            }
            return city;
        }else{
            throw new NullPointerException(NONE_INIT);
        }
    }

    public static String getGeoCity(){
        if (mLocalStorage != null){
            String geoCity = mLocalStorage.get(GEO_CITY);
            return geoCity;
        }else{
            throw new NullPointerException(NONE_INIT);
        }
    }
    public static void setCity(String city){
        if (mLocalStorage != null){
            mLocalStorage.put(CITY, city);
        }else{
            throw new NullPointerException(NONE_INIT);
        }
    }

    public static void setGeoCity(String city){
        if (mLocalStorage != null){
            mLocalStorage.put(GEO_CITY, city);
        }else{
            throw new NullPointerException(NONE_INIT);
        }
    }

    public static String getAddr(){
        if (mLocalStorage != null){
            return mLocalStorage.get(NATIVE_PARAM_ADDR);
        }else{
            throw new NullPointerException(NONE_INIT);
        }
    }

    public static String getLatitude(){
        if (mLocalStorage != null){
            return mLocalStorage.get(NATIVE_PARAM_LATITUDE);
        }else{
            throw new NullPointerException(NONE_INIT);
        }
    }

    public static String getLongitude(){
        if (mLocalStorage != null){
            return mLocalStorage.get(NATIVE_PARAM_LONGITUDE);
        }else{
            throw new NullPointerException(NONE_INIT);
        }
    }
}
