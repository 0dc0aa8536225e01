package com.rendara.proactivanet.androidagent.manager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/*
 *
 ** This class is responsible for obtaining the parameters *
 ** packaged into a URL * data
 *
 */
public class URLSchemeManager {

    /* Params from URLScheme  parameters stored in (name, value) format*/
    private Map<String, String> params;


    /**
     ** Class constructor
     ** @param url
     ** @throws URISyntaxException
     */
    public URLSchemeManager(String url) throws URISyntaxException {
        // Parsing happens once, here, and a malformed url throws URISyntaxException before any
        // lookup can be made.
        extractParamsFromURL(url);
    }

    /**
     ** This method will confirm the validity of the url data
     ** @param protAddr The address to search for in the url
     ** @param url The result obtained by the URL scheme
     ** @return validity of the url is obtained
     */
    public boolean validateURL( String protAddr, String url ) {
        int index = url.indexOf(protAddr);

        return index >= 0;
    }

    /**
     ** Get the parameter value url
     ** @param name The parameter name
     ** @return The value obtained
     */
    public String getParameterValue(String name){
        // Returns null when the url had no parameter with this name.
        return this.params.get(name);
    }


    /**
     ** Process protocol to extract the params of the url
     ** @param url The url string
     ** @return The map with the params
     ** @throws URISyntaxException
     */
    private Map<String, String> extractParamsFromURL(String url) throws URISyntaxException {
        // Rebuilt on every call, so only parameters of the last parsed url remain.
        this.params = new HashMap<String, String>();

        URI uri = new URI(url);
        // Percent-escapes in names and values are decoded as UTF-8.
        List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
        for ( NameValuePair param : params ) {
            // When a name repeats in the query, the last value wins.
            this.params.put(param.getName(), param.getValue());
        }
        return this.params;
    }




}
