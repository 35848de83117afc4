/*
 * Covers the query jobs: posting and ranking scores, notifications, the latest version, the index
 * XML and saving the applications and featured lists, each sent through TestSupport.request to the
 * local server. Results are compared with the files under stubs/data that the server serves. A
 * network failure must give exactly one answer with resultCode 2. A reply that parses but holds
 * only a score position gives resultCode 3 and no result; for that case the usual server is
 * stopped and a bare HttpServer takes its port.
 */
package com.galtalix.libserver;

import static com.galtalix.libserver.TestSupport.await;
import static com.galtalix.libserver.TestSupport.listen;
import static com.galtalix.libserver.TestSupport.request;
import static com.galtalix.libserver.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs L5 to L12: scores, notifications, latest version, index XML and the games lists. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest extends TestSupport {
    /**
     * Every score uses the category klondike; a resultCode other than 1 fails the calling test
     * right here.
     */
    private void postScore(String nick, long value) throws Exception {
        Intent answer = request(ServiceReceiver.ACTION_POST_SCORE, ServiceReceiver.ACTION_RESPONSE_SCORE_SENT, new Intent()
                .putExtra(ServiceReceiver.EXTRA_SCORE_CATEGORY, "klondike").putExtra(ServiceReceiver.EXTRA_SCORE_NICK, nick)
                .putExtra(ServiceReceiver.EXTRA_SCORE_VALUE, value));
        assertEquals(1, answer.getIntExtra("resultCode", 0));
    }

    private Intent scoreForUser() throws Exception {
        return request(ServiceReceiver.ACTION_GET_SCORE_FOR_USER, ServiceReceiver.ACTION_RESPONSE_SCORE_FOR_USER, new Intent()
                .putExtra(ServiceReceiver.EXTRA_SCORE_CATEGORY, "klondike").putExtra(ServiceReceiver.EXTRA_SCORE_DATE_RANGE, "AllTime"));
    }

    @Test
    public void aPostedScoreReachesTheServer() throws Exception {
        postScore("ann", 120);
        // The posted map holds the device id first, then the category, nick, value and a numeric
        // date.
        assertTrue(mServer.mPosted.get(0), mServer.mPosted.get(0).matches("/addScore \\{deviceid=.*category=klondike, nick=ann, value=120, date=\\d+, .*"));
    }

    @Test
    public void theUsersScoreIsRankedFromThePostedScores() throws Exception {
        // One nick's scores are summed: 100 + 200 = 300 ranks above 250, and the total counts two
        // players, not three scores.
        postScore("ann", 100);
        postScore("bob", 250);
        postScore("ann", 200);
        Intent answer = scoreForUser();
        assertEquals(1, answer.getIntExtra("resultCode", 0));
        assertEquals("1. ann 300 (klondike)", answer.getSerializableExtra("scoreResult").toString());
        assertEquals(2, answer.getIntExtra("scoreTotal", 0));
    }

    @Test
    public void theGroupsScoresAreRanked() throws Exception {
        postScore("ann", 100);
        postScore("bob", 250);
        Intent answer = request(ServiceReceiver.ACTION_GET_SCORE_FOR_GROUP, ServiceReceiver.ACTION_RESPONSE_SCORE_FOR_GROUP, new Intent()
                .putExtra(ServiceReceiver.EXTRA_SCORE_CATEGORY, "klondike").putExtra(ServiceReceiver.EXTRA_SCORE_DATE_RANGE, "Today")
                .putExtra(ServiceReceiver.EXTRA_SCORE_POS_FROM, 1).putExtra(ServiceReceiver.EXTRA_SCORE_POS_TO, 10));
        assertEquals(1, answer.getIntExtra("resultCode", 0));
        // Today's group ranking orders by value, 250 before 100, and numbers positions from 1.
        assertEquals("[1. bob 250 (klondike), 2. ann 100 (klondike)]", answer.getSerializableExtra("scoreResultList").toString());
    }

    @Test
    public void aNetworkFailureIsReportedOnceAsTheFailure() throws Exception {
        mServer.stop();
        // One list catches both answer actions, so an extra answer of either kind would also raise
        // the count.
        List<Intent> answers = listen(ServiceReceiver.ACTION_RESPONSE_SCORE_FOR_USER, ServiceReceiver.ACTION_RESPONSE_SCORE_FOR_GROUP);
        mContext.sendBroadcast(new Intent(ServiceReceiver.ACTION_GET_SCORE_FOR_USER)
                .putExtra(ServiceReceiver.EXTRA_SCORE_CATEGORY, "klondike").putExtra(ServiceReceiver.EXTRA_SCORE_DATE_RANGE, "AllTime"));
        assertEquals(2, await(answers, 1).getIntExtra("resultCode", 0));
        // settle and then the size check prove that no second answer follows the failure.
        settle();
        assertEquals(1, answers.size());
        mContext.sendBroadcast(new Intent(ServiceReceiver.ACTION_GET_SCORE_FOR_GROUP)
                .putExtra(ServiceReceiver.EXTRA_SCORE_CATEGORY, "klondike").putExtra(ServiceReceiver.EXTRA_SCORE_DATE_RANGE, "Today"));
        assertEquals(2, await(answers, 2).getIntExtra("resultCode", 0));
        settle();
        assertEquals(2, answers.size());
    }

    @Test
    public void aMalformedScoreAnswerIsAServerError() throws Exception {
        mServer.stop();
        // Takes the port of the stopped server, so the library's requests reach this handler.
        HttpServer malformed = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        malformed.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // A score with a position and nothing else, for which the library must report 3
                // and give no scoreResult.
                byte[] body = "<result><score><pos>1</pos></score></result>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        malformed.start();
        try {
            Intent answer = scoreForUser();
            assertEquals(3, answer.getIntExtra("resultCode", 0));
            assertNull(answer.getSerializableExtra("scoreResult"));
        } finally {
            // stop(0) closes at once and frees the port even when an assert fails.
            malformed.stop(0);
        }
    }

    @Test
    public void notificationsAreRead() throws Exception {
        Intent answer = request(ServiceReceiver.ACTION_GET_NOTIFICATIONS, ServiceReceiver.ACTION_RESPONSE_NOTIFICATIONS,
                new Intent().putExtra(ServiceReceiver.EXTRA_URL, "http://127.0.0.1:8089/notifications.xml"));
        assertEquals(1, answer.getIntExtra("resultCode", 0));
        List<?> list = (List<?>) answer.getSerializableExtra(ServiceReceiver.EXTRA_NOTIFICATIONS_LIST);
        // Each notification prints as id, title, package and a number; its description is checked
        // separately.
        assertEquals("[7 Update Solitaire Pack 1.1 com.galtalix.solitairepack 2, 8 New Mahjong Garden com.galtalix.mahjong 1]", list.toString());
        assertEquals("Two new layouts", ((Notification) list.get(0)).description);
    }

    @Test
    public void theLatestVersionAndTheIndexComeFromTheServer() throws Exception {
        Intent answer = request(ServiceReceiver.ACTION_GET_LATEST_VERSION, ServiceReceiver.ACTION_RESPONSE_LATEST_VERSION, new Intent());
        assertEquals(1, answer.getIntExtra("resultCode", 0));
        // The server reports 2 as the latest version, the extra that AdsShelf compares with the
        // installed code.
        assertEquals(2, answer.getIntExtra(ServiceReceiver.EXTRA_LATEST_VERSION, 0));
        answer = request(ServiceReceiver.ACTION_GET_INDEX_XML, ServiceReceiver.ACTION_RESPONSE_INDEX_XML, new Intent());
        assertEquals(1, answer.getIntExtra("resultCode", 0));
        // The index XML arrives as a string equal to the served file decoded as UTF-8.
        assertEquals(new String(Files.readAllBytes(new File("stubs/data/index.xml").toPath()), StandardCharsets.UTF_8),
                answer.getStringExtra(ServiceReceiver.EXTRA_INDEX_XML));
    }

    @Test
    public void theApplicationsAndFeaturedListsAreSaved() throws Exception {
        String[][] lists = {{ServiceReceiver.ACTION_GET_APPLICATIONS, ServiceReceiver.ACTION_RESPONSE_APPLICATIONS, "applications.xml"},
                {ServiceReceiver.ACTION_GET_FEATURED, ServiceReceiver.ACTION_RESPONSE_FEATURED, "featured.xml"}};
        for (String[] list : lists) {
            // The saved name differs from the URL's file name, so this checks that the library
            // writes to the EXTRA_FILE_NAME it was given and sends that name back.
            Intent answer = request(list[0], list[1], new Intent().putExtra(ServiceReceiver.EXTRA_URL, "http://127.0.0.1:8089/" + list[2])
                    .putExtra(ServiceReceiver.EXTRA_FILE_NAME, "saved-" + list[2]));
            assertEquals(1, answer.getIntExtra("resultCode", 0));
            assertEquals("saved-" + list[2], answer.getStringExtra(ServiceReceiver.EXTRA_FILE_NAME));
            // openFileInput reads the app's private files, the same place where Ads.readList opens
            // a list by its name.
            InputStream saved = mContext.openFileInput("saved-" + list[2]);
            assertEquals(new String(Files.readAllBytes(new File("stubs/data/" + list[2]).toPath()), StandardCharsets.UTF_8),
                    new String(saved.readAllBytes(), StandardCharsets.UTF_8));
            saved.close();
        }
    }
}
