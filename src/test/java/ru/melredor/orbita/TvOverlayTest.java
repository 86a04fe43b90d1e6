/*
 * Checks TvOverlay's card rotation and its two ticker strings. Both are driven only through
 * setFeed and the public cards and interval fields. The private journal and exchange strings are
 * read reflectively.
 */
package ru.melredor.orbita;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TvOverlayTest {
    private final TvOverlay overlay = new TvOverlay(RuntimeEnvironment.getApplication());

    static JSONObject message(String from, String to, String text) throws Exception {
        return new JSONObject().put("from", new JSONObject().put("name", from)).put("to", new JSONObject().put("name", to)).put("text", text);
    }

    @Test
    public void cardsRotateAmongThoseEnabledAndFilled() throws Exception {
        // With no feed, no card is active.
        assertEquals("", overlay.activeCard(0));
        // An empty radar contact list still yields a radar card; the summary has one signal titled
        // Шлюз, and the station has only an hour.
        overlay.setFeed(new JSONObject().put("radar", new JSONObject().put("contacts", new JSONArray()))
                .put("summary", new JSONObject().put("hour", "h").put("stationStatus", new JSONObject()
                        .put("signals", new JSONArray().put(new JSONObject().put("title", "Шлюз")))))
                .put("station", new JSONObject().put("hour", "h")));
        // With the default interval, the radar card still shows at second 14 but none shows at 15,
        // so a card is not shown for its whole interval.
        assertEquals("Радар", overlay.activeCard(14));
        assertEquals("", overlay.activeCard(15));
        assertEquals("Рейс и причалы", overlay.activeCard(130));
        assertEquals("Сигналы", overlay.activeCard(370));
        assertEquals("Радар", overlay.activeCard(490));
        overlay.cards[0] = false;
        // With radar switched off and a 30 s interval, the rotation moves on among the cards left.
        overlay.interval = 30;
        assertEquals("Рейс и причалы", overlay.activeCard(90));
    }

    @Test
    public void tickersJoinTheEventsAndRadioMessages() throws Exception {
        JSONArray entries = new JSONArray();
        // Ten entries of three messages each, one of them with empty text.
        for (int i = 0; i < 10; i++)
            entries.put(new JSONObject().put("at", "2026-12-15T20:1" + i + ":00").put("messages", new JSONArray()
                    .put(message("Вега", "Порт", "Приём " + i)).put(message("Порт", "Вега", "")).put(message("Порт", "Вега", "Ясно"))));
        overlay.setFeed(new JSONObject()
                .put("summary", new JSONObject().put("events", new JSONArray()
                        .put(new JSONObject().put("at", "2026-12-15T20:05:00").put("text", "Стыковка"))
                        .put(new JSONObject().put("at", "2026-12-15T20:06:00").put("text", ""))
                        .put(new JSONObject().put("at", "2026-12-15T20:07:00").put("text", "Вахта"))))
                .put("radio", new JSONObject().put("entries", entries)));
        // Events are written as hh:mm and text and joined by the diamond separator; the event with
        // empty text is left out.
        assertEquals("20:05  Стыковка     ◆     20:07  Вахта", ReflectionHelpers.getField(overlay, "journal"));
        String exchange = ReflectionHelpers.getField(overlay, "exchange");
        String[] messages = exchange.split("     ◆     ");
        // Ten entries with two non-empty messages each would give 20, but the limit is reached
        // after nine whole entries, which gives 18.
        assertEquals("the limit is checked after each whole entry", 18, messages.length);
        assertEquals("20:10  Вега → Порт  ·  Приём 0", messages[0]);
        // The last message is Ясно from the ninth entry; none comes from the tenth.
        assertEquals("20:18  Порт → Вега  ·  Ясно", messages[17]);
    }
}
