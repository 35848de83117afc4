package com.galtalix.market.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A game offered in the market: its EAN, its package name and, from a list, its title.
 */
public class Ads {
    public final String ean;
    public final String packageName;
    public String title;

    public Ads(String ean, String packageName) {
        this.ean = ean;
        this.packageName = packageName;
    }

    /** Reads a games list that the library saved: one "game" element each, its fields as attributes. */
    public static List<Ads> readList(Context context, String fileName) throws Exception {
        List<Ads> list = new ArrayList<Ads>();
        NodeList games = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(context.openFileInput(fileName)).getElementsByTagName("game");
        for (int i = 0; i < games.getLength(); i++) {
            Element game = (Element) games.item(i);
            Ads ads = new Ads(game.getAttribute("ean"), game.getAttribute("packageName"));
            ads.title = game.getAttribute("title");
            list.add(ads);
        }
        return list;
    }
}
