/*
 * Checks WorldStore's hourly sync and document archive against a local server that publishes a
 * whole world under /game-worlds/orbita/, then checks World's lookups and validators on the synced
 * result. publishWorld() builds each document with doc() and stamps all of them with HOUR except
 * radar.json, which carries LATER so that the sync's handling of another hour shows up. Several
 * tests build a fresh WorldStore on the same Robolectric context to show that what one store saved
 * can be loaded by another.
 */
package ru.melredor.orbita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorldStoreTest {
    /**
     * Exactly one hour apart; a document stamped LATER counts as belonging to another hour.
     */
    static final String HOUR = "2026-12-15T20:00:00+00:00", LATER = "2026-12-15T21:00:00+00:00";
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;

    /** A document of the hour with empty arrays and objects under the given keys ("*" marks an object). */
    static JSONObject doc(String hour, String... keys) throws Exception {
        JSONObject body = new JSONObject().put("schema", 1).put("hour", hour);
        // For example doc(HOUR, "*next", "legs") gives
        // {"schema":1,"hour":HOUR,"next":{},"legs":[]}.
        for (String key : keys)
            if (key.startsWith("*")) body.put(key.substring(1), new JSONObject()); else body.put(key, new JSONArray());
        return body;
    }

    /**
     * Paths are relative to the world's root on the server.
     */
    private void serve(String path, Object body) { server.json("/game-worlds/orbita/" + path, body); }

    private void publishWorld() throws Exception {
        serve("current-station.json", doc(HOUR, "*places", "watch", "*stationStatus", "*access")
                .put("people", new JSONObject().put("p1", new JSONObject().put("name", "Ирина"))));
        // f1 is in both local and long and f2 only in long, which the lookups in
        // worldLooksUpItsDocumentsAndValidatesThem rely on.
        serve("flights.json", doc(HOUR, "stations", "legs", "*next")
                .put("local", new JSONArray().put(new JSONObject().put("id", "f1").put("service", "local")))
                .put("long", new JSONArray().put(new JSONObject().put("id", "f1").put("service", "expedition"))
                        .put(new JSONObject().put("id", "f2").put("service", "expedition"))));
        serve("stations.json", doc(HOUR).put("stations", new JSONArray().put(new JSONObject().put("id", "moon").put("name", "Луна"))));
        serve("equipment.json", doc(HOUR, "items", "groups", "ships"));
        serve("topology.json", doc(HOUR).put("plan", new JSONObject().put("ringLinks", new JSONArray())
                .put("decks", new JSONArray()).put("links", new JSONArray())));
        serve("command.json", doc(HOUR, "*tree"));
        // People are spread over two documents, p1 here and p2 in current-station.json, so name()
        // is shown to search both.
        serve("object-links.json", doc(HOUR, "*areas").put("people", new JSONObject().put("p2", new JSONObject().put("name", "Андрей"))));
        serve("editorial.json", doc(HOUR, "*sections"));
        serve("dossiers.json", doc(HOUR, "*profiles"));
        // A bare array rather than an envelope; only p1 has a portrait.
        serve("portraits/index.json", new JSONArray().put("p1"));
        serve("journal/index.json", doc(HOUR, "days"));
        // Raised to schema 2 because validateDocument rejects this file with schema 1.
        serve("crew-diary.json", doc(HOUR, "days").put("schema", 2));
        serve("economy.json", doc(HOUR).put("rate", 1));
        serve("port-summary.json", doc(HOUR));
        // Stamped LATER, so the sync keeps none of its content.
        serve("radar.json", doc(LATER, "contacts", "sectors", "forecast"));
    }

    @Before
    public void start() throws Exception {
        server = new TestServer(18081, false);
        publishWorld();
    }

    @After
    public void stop() { server.close(); }

    @Test
    public void syncLoadsAWholeHourAndKeepsIt() throws Exception {
        World world = new WorldStore(context).sync();
        assertEquals(HOUR, world.hour);
        assertTrue(world.doc(World.SUMMARY).length() > 0);
        assertEquals("an hourly document of another hour is dropped", 0, world.doc(World.RADAR).length());
        World loaded = new WorldStore(context).load();
        assertEquals(HOUR, loaded.hour);
        // A world loaded from storage matches the revision of the one just synced.
        assertTrue(loaded.sameRevision(world));
    }

    @Test
    public void aFailedOptionalDocumentKeepsItsEnvelopeAndAFailedRequiredOneFailsTheSync() throws Exception {
        WorldStore store = new WorldStore(context);
        store.sync();
        server.put("/game-worlds/orbita/economy.json", 500, new byte[0], Map.of());
        // A failing optional document falls back to its last saved copy, here with rate 1.
        assertEquals(1, store.sync().doc(World.ECONOMY).getInt("rate"));
        server.put("/game-worlds/orbita/dossiers.json", 500, new byte[0], Map.of());
        // A failing required document fails the whole sync, with a message naming the file.
        IOException failed = assertThrows(IOException.class, store::sync);
        assertEquals("Не удалось обновить dossiers.json", failed.getMessage());
        serve("dossiers.json", doc(HOUR, "*profiles"));
        // A required document of another hour also fails the sync, even with every file served.
        serve("flights.json", doc(LATER, "local", "long", "stations", "legs", "*next"));
        assertThrows(IOException.class, store::sync);
        // The failed syncs did not overwrite the world saved by the first one.
        assertEquals(HOUR, new WorldStore(context).load().hour);
    }

    @Test
    public void documentsAreArchivedAndServedFromTheArchiveWhenTheServerFails() throws Exception {
        WorldStore store = new WorldStore(context);
        serve("journal/2026-12-15.json", doc(HOUR).put("entries", new JSONArray().put("Запись")));
        // The first fetch archives the document, so after the server starts failing, the call with
        // true still returns it.
        assertEquals("Запись", store.document("journal/2026-12-15.json", false).getJSONArray("entries").getString(0));
        server.put("/game-worlds/orbita/journal/2026-12-15.json", 500, new byte[0], Map.of());
        assertEquals("Запись", store.document("journal/2026-12-15.json", true).getJSONArray("entries").getString(0));
        assertEquals("journal/2026-12-15.json", store.cachedDocuments().get(0).getString("path"));
        assertEquals("Запись", store.cachedDocument("journal/2026-12-15.json").getJSONArray("entries").getString(0));
        // A document that was never served or archived gives IOException.
        assertThrows(IOException.class, () -> store.document("journal/2026-12-16.json", false));
        // A path climbing out of the world's folder is refused.
        assertThrows(IOException.class, () -> store.document("../secret.json", false));
        assertTrue(store.deleteDocument("journal/2026-12-15.json"));
        // Deleting an entry that is already gone returns false.
        assertFalse(store.deleteDocument("journal/2026-12-15.json"));
        assertEquals(0, store.cachedDocuments().size());
    }

    @Test
    public void worldLooksUpItsDocumentsAndValidatesThem() throws Exception {
        World world = new WorldStore(context).sync();
        // flight("f1") returns the local entry although f1 also appears in long.
        assertEquals("local", World.str(world.flight("f1"), "service"));
        assertEquals("f2", World.str(world.expedition("f2"), "id"));
        // f1 is listed in long too, yet expedition gives an empty object for it.
        assertEquals(0, world.expedition("f1").length());
        assertTrue(world.hasFlight("f2") && !world.hasFlight("") && !world.hasFlight("f9"));
        assertTrue(world.hasPortrait("p1") && !world.hasPortrait("p2"));
        assertEquals("Ирина", world.name("p1"));
        assertEquals("Андрей", world.name("p2"));
        // An unknown person's name falls back to the id itself.
        assertEquals("p3", world.name("p3"));
        // The station id is replaced by its name when stations.json has it ("moon" gives "Луна")
        // and kept as is otherwise ("mars").
        assertEquals("Луна → mars", world.route("moon", "mars"));
        // An ISO local time is rewritten as day.month.year · hour:minute.
        assertEquals("21.12.2026 · 07:30", World.stamp("2026-12-21T07:30:00"));
        assertNotNull(world.networks());
        assertThrows(JSONException.class, () -> World.validateDocument("crew-diary.json", doc(HOUR, "days")));
        // radar.json without forecast is rejected.
        assertThrows(JSONException.class, () -> World.validateDocument("radar.json", doc(HOUR, "contacts", "sectors")));
        // The date inside a radio file must equal the date in its file name.
        assertThrows(JSONException.class, () -> World.validateDocument("radio/2026-12-15.json",
                doc(HOUR, "entries").put("date", "2026-12-14")));
        // A chapter day that is not a real calendar date is rejected.
        assertThrows(JSONException.class, () -> World.validateDocument("chapters/index.json",
                doc(HOUR).put("chapters", new JSONArray().put(new JSONObject().put("day", "2026-02-30").put("title", "Глава")))));
        assertThrows(JSONException.class, () -> World.validateDocument("portraits/index.json", new JSONObject()));
        assertFalse(World.isDay("2026-13-01"));
    }
}
