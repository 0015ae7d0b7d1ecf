/*
 * Downloads a JSON control document at most once a day, through the HTTP proxy from ProxyProvider
 * when one is set, and passes the parsed root object to every parser in mParsers. If the response
 * status is 400 or above, or the request or read throws, the same JSON is read from a bundled
 * asset instead. The constructor registers only EdgeListParser, which stores a new edge list when
 * the document's version is higher than the version kept in preferences. The last-update time is
 * saved before the request, so a failed download also waits a full day before the next attempt.
 */
package com.daltedex.andes.voip.tools;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.net.EdgeItem;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.looop.SockAddr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UDPListUpdater {

    /**
     * Fixed address fetched by updateUDPList; it is never read from preferences.
     */
    private static final String URL_KEY = "http://cdn.service.example/android/default/control/udp_list.json";

    /**
     * Every parser receives the same root JSONObject in list order, so each parser must look only
     * at its own keys.
     */
    private ArrayList<JSONParser> mParsers = null;

    /**
     * Milliseconds, used only as the socket read timeout (setSoTimeout); the connection timeout is
     * left at the client default.
     */
    private static final int HTTP_TIMEOUT = 1000;

    /**
     * Asset path parsed as the fallback when the download fails.
     */
    private static final String ASSERT_UDP_LIST = "udp_list.json";

    public UDPListUpdater()
    {
        mParsers = new ArrayList<UDPListUpdater.JSONParser>();

        mParsers.add(new EdgeListParser());
    }
    
    /**
     * Implementations read their keys from the shared root object and may throw JSONException when
     * a key is missing; dispatchParseObject catches that per parser.
     */
    private abstract class JSONParser {
        public abstract void parseJsonObject(JSONObject json) throws JSONException;
    }
    
    /**
     * Expands the last octet of an address, given as a range "a-b" or a list "a,b,c".
     */
    private String[] analyIp(String ip) {
        String[] ret = null;
        if (ip.contains("-") || ip.contains(",")) {
            String delStr = ip.substring(ip.lastIndexOf(".") + 1);
            String bgStr = ip.substring(0, ip.lastIndexOf(".") + 1);
            if (delStr.contains("-")) {
                String[] delArr = delStr.split("-");
                // A range that does not split into exactly two parts leaves ret null, and the
                // method returns null; the start must not exceed the end, or the array size is
                // negative.
                if (delArr.length == 2) {
                    int bg = Integer.valueOf(delArr[0]);
                    int ed = Integer.valueOf(delArr[1]);
                    ret = new String[ed - bg + 1];
                    int cnt = 0;
                    for (int i = bg; i <= ed; i++) {
                        ret[cnt++] = bgStr + i;
                    }
                } 
            } else if (delStr.contains(",")) {
                ret = delStr.split(",");
                for(int i = 0; i < ret.length; i++) {
                    ret[i] = bgStr + ret[i];
                }
            }
        } else {
            ret = new String[]{ip};
        }
        return ret;
    }
    
    /**
     * Expands a port range "a-b" into all its ports.
     */
    private int[] analyPort(String port) {
        int[] result = null;
        // "5000-5002" yields 5000, 5001, 5002; a single value such as "5000" yields a one-element
        // array, and non-numeric text throws NumberFormatException.
        if (port.contains("-")) {
            String[] ports = port.split("-");
            if (ports.length == 2) {
                int bg = Integer.valueOf(ports[0]);
                int ed = Integer.valueOf(ports[1]);
                result = new int[ed - bg + 1];
                int cnt = 0;
                for (int i = bg; i <= ed; i++) {
                    result[cnt++] = i;
                }
            }
        } else {
            result = new int[]{Integer.valueOf(port)};
        }
        return result;
    }
    
    private void dispatchParseObject(JSONObject json) {
        // A null object or an empty parser list does nothing; a JSONException in one parser is
        // logged and the remaining parsers still run.
        if (null != json && null != mParsers && mParsers.size() > 0) {
            for (JSONParser parser : mParsers) {
                try {
                    parser.parseJsonObject(json);
                } catch (JSONException e) {
                    TLog.printStackTrace(e);
                }
            }
        }
    }

    private void parseJson(String content) {
        // Text that is not a JSON object is only logged; no parser runs, and this path does not
        // fall back to the asset.
        try {
            JSONObject json = new JSONObject(content);
            dispatchParseObject(json);
        } catch (JSONException e) {
            TLog.printStackTrace(e);
        }
    }
    
    public void updateUDPList()
    {
        // The default of 0 makes the very first call always fetch.
        long last = PrefUtil.getKeyLong("udp_list_last_update_time", 0L);
        long cur = System.currentTimeMillis();
        // update at most once a day
        if(cur - last < 86400000L)
        {
            // 86400000 ms is 24 hours; if the clock is set back, the difference is negative and
            // the fetch is also skipped.
            return ;
        }
        else
        {
            // Stored before the request, so a failure or a fallback to the asset still counts as
            // the day's update.
            PrefUtil.setKey("udp_list_last_update_time", cur);
        }

        TLog.d("Lanfeng", "udplist update url %s", URL_KEY);
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIMEOUT);
        HttpClient client = new DefaultHttpClient(httpParams);
        // When a proxy is returned, all requests from this client go through it.
        SockAddr addr = ProxyProvider.getHttpProxy();
        if(addr != null)
        {
            HttpHost proxy = new HttpHost(addr.ip, addr.port);
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        HttpGet getRequest = new HttpGet(URL_KEY);
        try {
            HttpResponse response = client.execute(getRequest);
            // Error statuses are thrown as ClientProtocolException so they take the same asset
            // fallback path as network failures.
            if (response.getStatusLine().getStatusCode() >= 400) {
                throw new ClientProtocolException();
            }
            HttpEntity entity = response.getEntity();
            // With no entity, nothing is parsed and the asset is not read either.
            if (null != entity) {
                InputStream is = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuffer content = new StringBuffer();
                try {
                    String temp = null;
                    // readLine drops line breaks, so lines are joined directly; JSON tolerates
                    // this because line breaks only separate tokens.
                    while ((temp = reader.readLine()) != null) {
                        content.append(temp);
                    }
                } finally {
                    reader.close();
                }
                TLog.d("Lanfeng", "get update info from server response is %s", content.toString());
                parseJson(content.toString());
            }
        } catch (ClientProtocolException e) {
            TLog.e("Lanfeng", "ClientProtocolException");
            readFromAssert();            
            TLog.printStackTrace(e);
        } catch (SocketTimeoutException e) {
            TLog.e("Lanfeng", "SocketTimeoutException");
            readFromAssert();      
        } catch (UnknownHostException e) {
            TLog.e("Lanfeng", "UnknownHostException");
            readFromAssert();      
        }catch (IOException e) {
            TLog.e("Lanfeng", "IOException");
            readFromAssert(); 
            TLog.printStackTrace(e);
        } catch (RuntimeException e) {
            TLog.e("Lanfeng", "RuntimeException");
            TLog.printStackTrace(e);
            readFromAssert(); 
        } catch (Error e) {
            TLog.e("Lanfeng", "ERROR");
            readFromAssert(); 
        } finally {
            // Runs after any fallback parse has finished, releasing the client's connections on
            // every path.
            client.getConnectionManager().shutdown();
        }
    }
    
    private void readFromAssert() {    
        readFromAssert(ASSERT_UDP_LIST);
    }
    
    private void readFromAssert(String path) {
        try {
            // Assets come from the application context, so this works without an Activity.
            InputStream is = TPApplication.getAppContext().getAssets().open(path);
            TLog.e("Lanfeng", "read udp list from assert");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer content = new StringBuffer();
            String temp = null;
            while ((temp = reader.readLine()) != null) {
                content.append(temp);
            }
            reader.close();
            parseJson(content.toString());
        } catch (IOException e) {
            TLog.e("Lanfeng", "assert udp_list not find");
            TLog.printStackTrace(e);
        }
    }
    
    private class EdgeListParser extends JSONParser {
        @Override
        public void parseJsonObject(JSONObject json) throws JSONException
        {
            // A missing version key throws JSONException out of this parser, so nothing is stored.
            int netVersion = json.getInt("voip_edge_version");
            int localVersion = PrefUtil.getKeyInt("voip_current_edgelist_version", 0);
            
            TLog.i("EdgeListParser", "netVersion:"+ netVersion + "   localVersion:" + localVersion);
            // Equal versions also skip, e.g. local 5 and net 5; only net 6 or higher proceeds.
            if(netVersion <= localVersion)
            {
                TLog.i("EdgeListParser", "voip edge is newest!");
                return;
            }
            
            JSONArray edge_list = json.getJSONArray("voip_edge_list");
            Vector<EdgeItem> list = new Vector<EdgeItem>();
            for (int i = 0; i < edge_list.length(); ++i)
            {
                // Each item is parsed on its own, so one malformed entry is logged and skipped
                // while the rest are kept.
                try
                {
                    JSONObject json_item = edge_list.getJSONObject(i);
                    int port = json_item.getInt("port");
                    String address = json_item.getString("address");
                    int group = json_item.getInt("group");
                    list.add(new EdgeItem(address, port, group));
                }
                catch (Exception e)
                {
                    TLog.printStackTrace(e);
                }
            }
            // With no valid items, neither the list nor the version is stored, so the next daily
            // fetch tries this version again. Example: local 3, net 5, two of three items valid:
            // two are saved and the version becomes 5.
            if(list.size() > 0)
            {
                EdgeItem.saveEdgeList(list);                 
                PrefUtil.setKey("voip_current_edgelist_version", netVersion);
            }
        }
    }
    
    private class VoipFecParser extends JSONParser {
        @Override
        public void parseJsonObject(JSONObject json) throws JSONException
        {
            // Reads the version from voip_fec_version, separately from the edge list version, so
            // each section updates independently.
            int netVersion = json.getInt("voip_fec_version");
            int localVersion = PrefUtil.getKeyInt("voip_current_fec_version", 0);
            
            TLog.i("VoipFecParser", "netVersion:"+ netVersion + "   localVersion:" + localVersion);
            if(netVersion <= localVersion)
            {
                TLog.i("VoipFecParser", "voip fec is newest!");
                return;
            }
            
            // The version is saved before voip_fec_option is read, so a later missing field still
            // leaves this version recorded and it will not be processed again.
            PrefUtil.setKey("voip_current_fec_version", netVersion);
            
            JSONObject fecOption = json.getJSONObject("voip_fec_option");
            
            boolean fecEnabled = fecOption.getBoolean("fec_enabled");
            PrefUtil.setKey("voip_fec_enable_option", fecEnabled);
            
            int fecGroupOpt = fecOption.getInt("fec_group_pkt");
            PrefUtil.setKey("voip_fec_group_option", fecGroupOpt);
            
            int fecSourceOpt = fecOption.getInt("fec_source_pkt");
            PrefUtil.setKey("voip_fec_source_option", fecSourceOpt);
            
            TLog.i("VoipFecParser", "voip fec: [%s, %s, %s]", fecEnabled, fecGroupOpt, fecSourceOpt);
        }
    }
}
