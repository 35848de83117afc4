/*
 * Requests a page of leaderboard scores for one category, parses the XML reply into ScoreResult
 * objects, and broadcasts them under ServiceReceiver.ACTION_RESPONSE_SCORE_FOR_GROUP.
 * doInBackground turns the request Bundle into a GET URL, parses every score element and returns
 * the list; onPostExecute puts it in the result intent as scoreResultList.
 */
package com.galtalix.libserver.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.ServiceReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetScoreForGroupTask extends Task<Bundle, Void, List<AFServerLib.ScoreResult> > {

    public GetScoreForGroupTask(Context context) {
        super(context, ServiceReceiver.ACTION_RESPONSE_SCORE_FOR_GROUP);
        resultIntent.putExtra("resultCode", 1);
    }

    /**
     * Starts with a slash and is appended straight to serverUrl, unlike GetPackagesTask, which
     * adds its own slash.
     */
    private static final String action = "/getScoresByRange";
    @Override
    protected List<AFServerLib.ScoreResult> doInBackground(Bundle... params) {

        Bundle b = params[0];
        String server = b.getString("serverUrl");
        String appPkg = b.getString("appPackageName");
        String deviceid = b.getString("deviceId");
        String deviceType = b.getString("deviceType");
        if(deviceType == null) deviceType = Build.BRAND;

        String security = makeSecurityGetParams("deviceid", deviceid, false);
        String category = b.getString("scoreCategory");
        // scoreMode is read as an enum ordinal, SUM's by default; it and scoreDateRange are
        // resolved before the try, so they must be a valid ordinal and an existing DateRange name.
        AFServerLib.ScoreMode scoremode = AFServerLib.ScoreMode.values()[b.getInt("scoreMode", AFServerLib.ScoreMode.SUM.ordinal())];
        int posFrom = b.getInt("scorePosFrom");
        int posTo = b.getInt("scorePosTo");
        String dateRangeStr = b.getString("scoreDateRange");
        String range = "alltime";
        // Today maps to today, ThisWeek to week, and any other DateRange keeps alltime.
        switch(AFServerLib.DateRange.valueOf(dateRangeStr)) {
            case Today:
                range = "today";
            break;
            case ThisWeek:
                range = "week";
            break;
        }

        String timezone = b.getString("timezone");
        // posFrom and posTo go in as plain integers; a missing int extra reads as 0.
        String uri = server + action +
                "?" + security +
                "&device_type=" + URLEncoder.encode(deviceType) +
                "&app_package_name=" + URLEncoder.encode(appPkg) +
                "&category=" + URLEncoder.encode(category) +
                "&from=" + posFrom +
                "&to=" + posTo +
                "&date_range=" + range +
                "&tz=" + URLEncoder.encode(timezone) +
                "&mode=" + URLEncoder.encode(scoremode.name());

        // Created up front so onPostExecute always gets a list, empty when the request or parse
        // fails.
        List<AFServerLib.ScoreResult> result = new LinkedList<AFServerLib.ScoreResult>();

        try {
            InputStream is = makeGetRequest(uri);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // reject DTDs so external entities are never resolved
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
                // feature not supported by this parser
            }
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document dom = builder.parse(is);
            Element root = dom.getDocumentElement(); // result
            // A root not named result, or with no children, yields an empty list with result code
            // 1.
            if (root.getNodeName().equalsIgnoreCase("result") && root.getFirstChild() != null) {
                NodeList scores = root.getElementsByTagName("score");
                int cnt = scores.getLength();
                for(int i = 0; i < cnt; ++i) {
                    Element score = (Element)scores.item(i);
                    // Each score needs pos, category, nick and valueLong with text; a missing one
                    // throws, ending the loop with code 3 and keeping the scores added so far.
                    String pos = score.getElementsByTagName("pos").item(0).getFirstChild().getNodeValue();
                    String cat = score.getElementsByTagName("category").item(0).getFirstChild().getNodeValue();
                    String nick = score.getElementsByTagName("nick").item(0).getFirstChild().getNodeValue();
                    String value = score.getElementsByTagName("valueLong").item(0).getFirstChild().getNodeValue();

                    result.add(new AFServerLib.ScoreResult(Integer.parseInt(pos), cat, nick, Long.parseLong(value)));
                }
            }
        } catch (IOException ioe) {
            resultIntent.putExtra("resultCode", 2);
        } catch(Exception ex) {
            resultIntent.putExtra("resultCode", 3);
        }
        return result;
    }

    protected void onPostExecute(List<AFServerLib.ScoreResult> scoreResultList) {
        // The cast selects the Serializable overload of putExtra; LinkedList implements
        // Serializable.
        resultIntent.putExtra("scoreResultList", (Serializable)scoreResultList);
        sendResultIntent();
    }
}
