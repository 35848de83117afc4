/*
 * Fetches one user's score in a category plus the total count the server reports, and broadcasts
 * both under ServiceReceiver.ACTION_RESPONSE_SCORE_FOR_USER. doInBackground builds the GET URL the
 * same way as the group request but without a position range, parses the reply, and returns a Pair
 * of the score and the total; onPostExecute puts them in the scoreResult and scoreTotal extras.
 */
package com.galtalix.libserver.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.ServiceReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetScoreForUserTask extends Task<Bundle, Void, Pair<AFServerLib.ScoreResult, Integer>> {

    public GetScoreForUserTask(Context context) {
        super(context, ServiceReceiver.ACTION_RESPONSE_SCORE_FOR_USER);
        resultIntent.putExtra("resultCode", 1);
    }

    private static final String action = "/getScoreByUser";
    @Override
    protected Pair<AFServerLib.ScoreResult, Integer> doInBackground(Bundle... params) {

        Bundle b = params[0];
        String server = b.getString("serverUrl");
        String appPkg = b.getString("appPackageName");
        String deviceid = b.getString("deviceId");
        String deviceType = b.getString("deviceType");
        if(deviceType == null) deviceType = Build.BRAND;

        String security = makeSecurityGetParams("deviceid", deviceid, false);
        String category = b.getString("scoreCategory");
        // As in the group request, scoreMode must be a valid ScoreMode ordinal and scoreDateRange
        // a DateRange name, both resolved outside the try.
        AFServerLib.ScoreMode scoremode = AFServerLib.ScoreMode.values()[b.getInt("scoreMode", AFServerLib.ScoreMode.SUM.ordinal())];

        String dateRangeStr = b.getString("scoreDateRange");
        String range = "alltime";
        // Any DateRange other than Today and ThisWeek sends alltime.
        switch(AFServerLib.DateRange.valueOf(dateRangeStr)) {
            case Today:
                range = "today";
                break;
            case ThisWeek:
                range = "week";
                break;
        }

        String timezone = b.getString("timezone");
        String uri = server + action +
                "?" + security +
                "&device_type=" + URLEncoder.encode(deviceType) +
                "&app_package_name=" + URLEncoder.encode(appPkg) +
                "&category=" + URLEncoder.encode(category) +
                "&date_range=" + range +
                "&tz=" + URLEncoder.encode(timezone) +
                "&mode=" + URLEncoder.encode(scoremode.name());

        // Values returned when the request or parse fails: a null score and a total of 0.
        AFServerLib.ScoreResult scoreResult = null;
        int total = 0;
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
            if (root.getNodeName().equalsIgnoreCase("result") && root.getFirstChild() != null) {
                // The score fields sit in their own try so a reply without the user's score can
                // still carry a total.
                try {
                    String pos = root.getElementsByTagName("pos").item(0).getFirstChild().getNodeValue();
                    String cat = root.getElementsByTagName("category").item(0).getFirstChild().getNodeValue();
                    String nick = root.getElementsByTagName("nick").item(0).getFirstChild().getNodeValue();
                    String value = root.getElementsByTagName("valueLong").item(0).getFirstChild().getNodeValue();

                    scoreResult = new AFServerLib.ScoreResult(Integer.parseInt(pos), cat, nick, Long.parseLong(value));
                } catch (Exception ex) {/*score not found*/}
                // total is read outside that inner try; if it is missing the parse ends with code
                // 3 and total stays 0, but a score already read is still returned. A reply with
                // total 40 and no pos gives (null, 40).
                String tot = root.getElementsByTagName("total").item(0).getFirstChild().getNodeValue();
                total = Integer.parseInt(tot);
            }
        } catch (IOException ioe) {
            resultIntent.putExtra("resultCode", 2);
        } catch(Exception ex) {
            resultIntent.putExtra("resultCode", 3);
        }
        // The Pair itself is never null, so onPostExecute can read both fields; first may be null.
        return new Pair<AFServerLib.ScoreResult, Integer>(scoreResult, total);
    }

    protected void onPostExecute(Pair<AFServerLib.ScoreResult, Integer> scoreResult) {
        // Put as null when the user has no score or the request failed.
        resultIntent.putExtra("scoreResult", scoreResult.first);
        resultIntent.putExtra("scoreTotal", scoreResult.second);
        sendResultIntent();
    }


}
