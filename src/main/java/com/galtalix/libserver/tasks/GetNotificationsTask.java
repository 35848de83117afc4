/*
 * Downloads an XML document from the bundle's "url", turns each notification element into a
 * Notification, and broadcasts the list. resultCode is 1 on success, 2 for an IOException, or 3
 * for any other error, such as a parse error or a bad attribute. The list is never null; after a
 * failure it holds the notifications built before the error.
 */
package com.galtalix.libserver.tasks;

import android.content.Context;
import android.os.Bundle;

import com.galtalix.libserver.Notification;
import com.galtalix.libserver.ServiceReceiver;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fetches the notifications list at the bundle's url: one "notification" element each, its fields
 * as attributes.
 */
public class GetNotificationsTask extends Task<Bundle, Void, ArrayList<Notification>> {

    public GetNotificationsTask(Context context) {
        super(context, ServiceReceiver.ACTION_RESPONSE_NOTIFICATIONS);
        resultIntent.putExtra("resultCode", 1);
    }

    @Override
    protected ArrayList<Notification> doInBackground(Bundle... params) {
        ArrayList<Notification> result = new ArrayList<Notification>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // reject DTDs so external entities are never resolved
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
                // feature not supported by this parser
            }
            // getElementsByTagName searches the whole tree in document order, so it also finds
            // notification elements nested at any depth.
            NodeList notifications = dbf.newDocumentBuilder().parse(makeGetRequest(params[0].getString("url"))).getElementsByTagName("notification");
            for (int i = 0; i < notifications.getLength(); ++i) {
                Element n = (Element) notifications.item(i);
                // id must parse as a long, and type must name a Notification.Type constant
                // exactly. An absent attribute reads as an empty string, which fails both checks
                // and ends the loop with code 3.
                result.add(new Notification(Long.parseLong(n.getAttribute("id")), Notification.Type.valueOf(n.getAttribute("type")),
                        n.getAttribute("title"), n.getAttribute("description"), n.getAttribute("application"), n.getAttribute("version")));
            }
        } catch (IOException ioe) {
            resultIntent.putExtra("resultCode", 2);
        } catch (Exception ex) {
            resultIntent.putExtra("resultCode", 3);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<Notification> notifications) {
        resultIntent.putExtra(ServiceReceiver.EXTRA_NOTIFICATIONS_LIST, notifications);
        sendResultIntent();
    }
}
