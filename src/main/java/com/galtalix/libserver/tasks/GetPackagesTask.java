/*
 * Fetches the list of extra packages offered for this app from a server, parses the XML reply into
 * ExtraPackage objects, and broadcasts them under ServiceReceiver.ACTION_RESPONSE_PACKAGES.
 * doInBackground builds a GET URL from the request Bundle, reads every package element and its
 * properties, and returns the list, or null if it failed before parsing began. onPostExecute
 * either falls back to the packages stored in PackagesDb or filters the fresh list by the host
 * app's version code and replaces the database contents with it. Before broadcasting, any
 * unpurchased package whose package name is installed on the device is marked purchased and
 * reported.
 */
package com.galtalix.libserver.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.ExtraPackage;
import com.galtalix.libserver.PackagesDb;
import com.galtalix.libserver.ServiceReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetPackagesTask extends Task<Bundle, Void, ArrayList<ExtraPackage>> {

    private static final String action = "getPackages";

    public GetPackagesTask(Context context) {
        super(context, ServiceReceiver.ACTION_RESPONSE_PACKAGES);
        // Result code 1 stays in the intent unless doInBackground overwrites it with 2 for an
        // IOException or 3 for any other exception.
        resultIntent.putExtra("resultCode", 1);
    }

    @Override
    protected ArrayList<ExtraPackage> doInBackground(Bundle... params) {
        // Stays null if anything throws before the list is created below, which tells
        // onPostExecute to use the stored packages instead.
        ArrayList<ExtraPackage> result = null;
        Bundle b = params[0];
        // The device id and testing flag become a query-string fragment through the inherited
        // helper, placed right after the question mark.
        String security = makeSecurityGetParams("deviceid", b.getString("purchaseDeviceId"), b.getBoolean("testing"));
        String devType = b.getString("deviceType");
        String deviceModel = b.getString("deviceModel");
        String appPackage = b.getString("appPackageName");

        // A missing type or model defaults to this device's brand and model from Build.
        if(devType == null) devType = Build.BRAND;
        if(deviceModel == null) deviceModel = Build.MODEL;

        InputStream is = null;
        try {
            // A slash is appended, so a serverUrl ending in one gives a double slash. A missing
            // serverUrl throws NullPointerException at the first concat, reported as code 3. The
            // one-argument URLEncoder.encode uses the platform default charset.
            String uri = b.getString("serverUrl").
                            concat("/").
                            concat(action).
                            concat("?").
                            concat(security).
                            concat("&app_package_name=").
                            concat( URLEncoder.encode(appPackage)).
                            concat("&device_type=").
                            concat(URLEncoder.encode(devType)).
                            concat("&device_model=").
                            concat(URLEncoder.encode(deviceModel));


            is = makeGetRequest(uri);

            DocumentBuilderFactory dbf    = DocumentBuilderFactory.newInstance();
            // reject DTDs so external entities are never resolved
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
                // feature not supported by this parser
            }
            DocumentBuilder        builder= dbf.newDocumentBuilder();
            Document               dom    = builder.parse(is);
            Element                root   = dom.getDocumentElement();

            // From here on result is non-null, so a parse error in a later package returns the
            // packages added before it, with result code 3.
            result = new ArrayList<ExtraPackage>();

            // getElementsByTagName matches package elements at any depth under the root, in
            // document order.
            NodeList packages   = root.getElementsByTagName("package");
            int      cnt        = packages.getLength();


            for(int i = 0; i < cnt; ++i) {
                Node     packageNode = packages.item(i);
                NodeList properties  = packageNode.getChildNodes();
                boolean  purchased   = false;

                // The purchased attribute is matched ignoring case; Boolean.parseBoolean gives
                // true only for the text true in any case, so an absent or other value leaves
                // false.
                NamedNodeMap nnm     = packageNode.getAttributes();
                for(int j = 0; j < nnm.getLength(); ++j) {
                    Node item = nnm.item(j);
                    if(item.getNodeName().equalsIgnoreCase("purchased")) {
                        purchased = Boolean.parseBoolean(item.getNodeValue());
                        break;
                    }
                }

                // Defaults kept for any property element that is absent or empty.
                long id                  = -1;
                String title             = "";
                String description       = "";
                double price             = 0.0;
                String thumbnail         = "";
                int minAppVer            = 0;
                ExtraPackage.PayType pt  = ExtraPackage.PayType.PayPal;
                String packageName       = null;
                String packageEan        = null;
                int packageVersion       = 0;
                boolean packageDownload  = false;

                // Property elements are matched by name ignoring case; if one repeats, the last
                // one wins.
                for(int j = 0; j < properties.getLength(); ++j) {
                    Node   item = properties.item(j);
                    String name = item.getNodeName();

                    // Skips nodes without children, such as whitespace text between elements and
                    // empty elements, so those fields keep their defaults.
                    if(item.getFirstChild() == null) {
                        continue;
                    }

                    if(name.equalsIgnoreCase("id")) {

                        // A non-numeric id throws NumberFormatException and aborts the whole parse
                        // with code 3; price, minAppVer and version behave the same way.
                        id = Long.parseLong(item.getFirstChild().getNodeValue());

                    } else if(name.equalsIgnoreCase("title")) {

                        title = decodeTags(item.getFirstChild().getNodeValue());

                    } else if(name.equalsIgnoreCase("description")) {

                        description = decodeTags(item.getFirstChild().getNodeValue());

                    } else if(name.equalsIgnoreCase("price")) {

                        price = Double.parseDouble(item.getFirstChild().getNodeValue());

                    } else if(name.equalsIgnoreCase("thumbnail")) {

                        thumbnail = item.getFirstChild().getNodeValue();

                    } else if(name.equalsIgnoreCase("minAppVer")) {

                        minAppVer = Integer.parseInt(item.getFirstChild().getNodeValue());

                    } else if(name.equalsIgnoreCase("type")) {

                        // Enum.valueOf needs the exact constant name, case included; an unknown
                        // type aborts the parse with code 3.
                        pt = ExtraPackage.PayType.valueOf(item.getFirstChild().getNodeValue());

                    } else if(name.equalsIgnoreCase("packageName")) {

                        packageName = item.getFirstChild().getNodeValue();

                    } else if(name.equalsIgnoreCase("packageEan")) {

                        packageEan = item.getFirstChild().getNodeValue();

                    } else if(name.equalsIgnoreCase("version")) {

                        packageVersion = Integer.parseInt(item.getFirstChild().getNodeValue());

                    }
                }

                // The last argument is the package's 1-based position in document order, so the
                // third package element gets 3.
                ExtraPackage pkg = new ExtraPackage(id, title, description, price, thumbnail, minAppVer, packageVersion, pt, packageName, packageEan, purchased, packageDownload, i + 1);

                // Second pass over the same children: only the first assets element is read,
                // because of the break below.
                for(int j = 0; j < properties.getLength(); ++j) {
                    Node item   = properties.item(j);
                    String name = item.getNodeName();

                    if(name.equalsIgnoreCase("assets") == false) {
                        continue;
                    }

                    NodeList assets = item.getChildNodes();

                    for(int k = 0; k < assets.getLength(); ++k) {
                        Node asset = assets.item(k);
                        // Asset elements without child text are skipped; other children, such as
                        // whitespace, fail the name check.
                        if(asset.getNodeName().equalsIgnoreCase("asset") && asset.getFirstChild() != null) {
                            pkg.assetsList.add(asset.getFirstChild().getNodeValue());
                        }

                    }
                    break;
                }

                result.add(pkg);
            }

            is.close();
        } catch (IOException ioe) {
            resultIntent.putExtra("resultCode", 2);
        } catch (Exception ex) {
            resultIntent.putExtra("resultCode", 3);
        } finally {
            // A failed parse skips the close above; closing twice does nothing.
            if(is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
        }
        return result;
    }

    /**
     * Always broadcasts a packagesList, taken from the database when doInBackground returned null.
     */
    protected void onPostExecute(ArrayList<ExtraPackage> result) {

        PackagesDb db = AFServerLib.getInstance().getPackageDatabase();
        if(result == null) {
            result = db.getPackages();
        } else {
            int versionCode = 0;
            try {
                // If the app's own package info can't be read, versionCode stays 0 and every
                // package with a positive minAppVer is dropped.
                versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The Iterator allows removal while iterating; downloaded state is updated for every
            // package, including ones removed right after.
            for(Iterator<ExtraPackage> it = result.iterator(); it.hasNext();) {
                ExtraPackage pkg = it.next();
                db.updateDownloadedState(pkg);

                // Packages that need a newer app are removed; with versionCode 12, a package with
                // minAppVer 15 is removed and one with minAppVer 12 is kept.
                if(pkg.minAppVer > versionCode) {
                    it.remove();
                }
            }

            // The database is replaced, not merged, so it holds exactly the filtered list from
            // this fetch.
            db.clear();
            for(ExtraPackage pkg : result)
                db.putPackage(pkg);
        }

        PackageManager pm = getContext().getPackageManager();

        //update purchase info
        for(ExtraPackage pkg : result) {
            if(pkg.purchased == false) {
                try {
                     // getPackageInfo throws NameNotFoundException when no installed package has
                     // this name, which leaves the package unpurchased.
                     pm.getPackageInfo(pkg.packageName, 0);
                        pkg.purchased = true;
                     // Only packages not already marked purchased are reported, and this also runs
                     // on lists taken from the database.
                     AFServerLib.getInstance().sendPurchasePackage(pkg);
                } catch (PackageManager.NameNotFoundException nnfe) {
                }
            }
        }

        // The extra carries the purchase flags set above, which were set after the database was
        // written.
        resultIntent.putParcelableArrayListExtra("packagesList", result);
        sendResultIntent();
    }
}
