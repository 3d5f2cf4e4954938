/*
 * Drives HistoryEventReceiver only through broadcasts sent with its permission, idling the main
 * looper after each so delivery has finished before ShareHistoryManager's records are read. The
 * one test clears the history, adds two records, updates one, deletes one, asks for all on behalf
 * of another package, merges another package's list, and clears again. addOrUpdate builds the add
 * intent with the record as Gson JSON, and find picks a record by address.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.zalvono.sylib.history.HistoryEventReceiver;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;
import com.zalvono.sylib.history.ShareHistoryVo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login history shared with sibling apps. The broadcasts that HistoryEventReceiver takes
 * (with the history permission) change and report ShareHistoryManager's records.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedHistoryTest {
    /**
     * APP is both the manager's own package and the sender of this app's records, while OTHER
     * plays the sibling app.
     */
    private static final String APP = "com.zalvono.dsvideo";
    private static final String OTHER = "com.zalvono.dsfile";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();

    @Test
    public void broadcastsChangeAndReportTheRecords() {
        ShareHistoryManager history = ShareHistoryManager.getInstance(app, APP);
        history.queryHistoryFromOtherApp(() -> { });   // as LoginActivity does; no other app answers here
        // Clearing first makes the counts below independent of any records already stored.
        send(new Intent(HistoryEventReceiver.ACTION_DELETE_ALL));
        assertEquals(0, history.getAllHistory().size());

        // add: another app's login (its password is not shown here), then this app's own
        send(addOrUpdate(OTHER, new HistoryRecord("10.0.0.3", "viewer", "", 5000, "pw2", false)));
        send(addOrUpdate(APP, new HistoryRecord("10.0.0.2", "admin", "", 5011, "pw1", true)));
        assertEquals(2, history.getAllHistory().size());
        HistoryRecord own = find(history.getAllHistory(), "10.0.0.2");
        assertEquals("pw1", own.getPassword());
        assertEquals(5011, own.getHttpsPort());
        assertEquals(true, own.isHttps());
        assertEquals("", find(history.getAllHistory(), "10.0.0.3").getPassword());

        // update: same address and account
        send(addOrUpdate(APP, new HistoryRecord("10.0.0.2", "admin", "", 5011, "pw-new", true)));
        // The count stays 2: a record with the same address and account replaces the old one.
        assertEquals(2, history.getAllHistory().size());
        assertEquals("pw-new", find(history.getAllHistory(), "10.0.0.2").getPassword());

        // delete one
        Intent deleteOne = new Intent(HistoryEventReceiver.ACTION_DELETE_ONE);
        // A three-argument record, without port or password, is enough to delete the stored one.
        deleteOne.putExtra(HistoryEventReceiver.KEY_HISTORY_RECORD, gson.toJson(new HistoryRecord("10.0.0.3", "viewer", "")));
        send(deleteOne);
        assertEquals(1, history.getAllHistory().size());

        // request all: the records go back to the asking app only
        Intent request = new Intent(HistoryEventReceiver.ACTION_REQUEST_ALL);
        request.putExtra(HistoryEventReceiver.KEY_SOURCE_PACKAGE, OTHER);
        send(request);
        // getBroadcastIntents lists every broadcast the app sent, the test's own included, so the
        // reply is taken as the last one.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent reply = sent.get(sent.size() - 1);
        assertEquals(HistoryEventReceiver.ACTION_SEND_ALL, reply.getAction());
        // The reply is addressed by package, so only the asking app receives it.
        assertEquals(OTHER, reply.getPackage());
        ShareHistoryVo all = gson.fromJson(reply.getStringExtra(HistoryEventReceiver.KEY_HISTORY_ALL_RECORD), ShareHistoryVo.class);
        assertEquals(1, all.getShareHistories().size());
        assertEquals("10.0.0.2", all.getShareHistories().get(0).getAddress());

        // send all: another app's history, merged with this app's records
        ShareHistoryVo others = new ShareHistoryVo();
        HistoryRecord guest = new HistoryRecord("10.0.0.4", "guest", "", 5000, "pw3", false);
        others.addOrUpdateHistoryData(OTHER, new ShareHistoryVo.ShareHistoryData(OTHER, guest, true), true);
        Intent sendAll = new Intent(HistoryEventReceiver.ACTION_SEND_ALL);
        sendAll.putExtra(HistoryEventReceiver.KEY_HISTORY_ALL_RECORD, gson.toJson(others));
        send(sendAll);
        assertEquals(2, history.getAllHistory().size());
        assertEquals("guest", find(history.getAllHistory(), "10.0.0.4").getAccount());
        // The merge kept this app's updated password.
        assertEquals("pw-new", find(history.getAllHistory(), "10.0.0.2").getPassword());

        send(new Intent(HistoryEventReceiver.ACTION_DELETE_ALL));
        assertEquals(0, history.getAllHistory().size());
    }

    private Intent addOrUpdate(String fromApp, HistoryRecord record) {
        Intent intent = new Intent(HistoryEventReceiver.ACTION_ADD_OR_UPDATE);
        intent.putExtra(HistoryEventReceiver.KEY_SYNO_APP, fromApp);
        intent.putExtra(HistoryEventReceiver.KEY_HISTORY_RECORD, gson.toJson(record));
        intent.putExtra(HistoryEventReceiver.KEY_IS_AUTO_LOGIN, true);
        return intent;
    }

    private void send(Intent intent) {
        // The permission limits delivery to receivers holding it, and idle() runs the queued
        // delivery on the main looper before returning.
        app.sendBroadcast(intent, HistoryEventReceiver.PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HistoryRecord find(List<HistoryRecord> records, String address) {
        for (HistoryRecord record : records) {
            if (record.getAddress().equals(address)) {
                return record;
            }
        }
        // Fails with the missing address and the count of records searched.
        throw new AssertionError("no record for " + address + " in " + records.size());
    }
}
