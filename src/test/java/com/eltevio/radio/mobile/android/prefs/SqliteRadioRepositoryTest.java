/*
 * Exercises the repository singleton under Robolectric in two tests. The first syncs a new server
 * list into the stored stations and checks what is kept, changed and removed. The second serves a
 * fixed list from a one-shot loopback socket and checks the request head sent and how
 * fetchRemoteRadios turns the JSON into stations. Each test gets its context from TestHost.setUp
 * first.
 */
package com.eltevio.radio.mobile.android.prefs;

import android.content.Context;

import com.eltevio.radio.mobile.android.TestHost;
import com.eltevio.radio.mobile.android.model.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SqliteRadioRepositoryTest {
    private final SqliteRadioRepository repository = (SqliteRadioRepository) SqliteRadioRepository.INSTANCE;

    @Test
    public void syncInsertsNewUpdatesKnownKeepingFavouriteAndPositionAndDeletesStateZero() throws Exception {
        Context context = TestHost.setUp();
        // Constructor order, as the assertions read it: number, name, logo, stream URL, state,
        // position; station 1 starts with position 5.
        repository.insertRadios(context, Arrays.asList(new Station(1, "Old", "a", "s1", 1, 5), new Station(2, "Two", "b", "s2", 1, 1)));
        // Marks station 1, the first stored, as favourite so the sync can be shown to keep that
        // flag.
        repository.addToFavorites(context, repository.getAllRadios(context).get(0));

        // In the sync list station 1 changes every field but its number and sends position 0.
        // Station 2 drops to state 0, station 3 is new with state 1 and station 4 is new with
        // state 0.
        repository.syncRadios(context, Arrays.asList(new Station(1, "New", "a2", "s1b", 2, 0), new Station(2, "Two", "b", "s2", 0, 1),
                new Station(3, "Three", "c", "s3", 1, 2), new Station(4, "Four", "d", "s4", 0, 3)));

        List<Station> radios = repository.getAllRadios(context);
        // Two remain: station 2 is deleted and station 4 is never added, both for state 0.
        assertEquals(2, radios.size());
        Station known = radios.get(0);
        // Station 1 takes the new name, logo, stream and state, but keeps favourite true and
        // position 5 rather than the 0 it was sent with.
        assertEquals(Arrays.asList("New", "a2", "s1b", 2, true, 5), Arrays.asList(known.getName(), known.getLogo(),
                known.getStreamUrl(), known.getState(), known.isFavorite(), known.getPosition()));
        assertEquals(3, radios.get(1).getNumber());
        assertFalse(radios.get(1).isFavorite());
    }

    @Test
    public void fetchSendsTheCertificateIssuerAsKeyAndReadsTheListWithLogosBesideIt() throws Exception {
        Context context = TestHost.setUp();
        // Port 0 picks a free port; a backlog of 1 on the loopback address is enough for the
        // single request the fetch makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FutureTask<String> request = new FutureTask<>(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    StringBuilder head = new StringBuilder();
                    // Collects the request line and headers up to the blank line that ends the
                    // head; no request body is read.
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        head.append(line).append('\n');
                    }
                    String body = "{\"radios\":[{\"number\":7,\"name\":\"N\",\"logo\":\"l.png\",\"streamUrl\":\"u\",\"state\":null}]}";
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                            + "\r\nConnection: close\r\n\r\n" + body).getBytes("US-ASCII"));
                    return head.toString();
                }
            });
            new Thread(request).start();
            String base = "http://localhost:" + server.getLocalPort() + "/list/";

            List<Station> radios = repository.fetchRemoteRadios(context, base + "radios.json");

            // get blocks until the server thread has answered, so the head is complete when it is
            // checked.
            assertTrue(request.get().contains("KEY: O=Radio Iraq, CN=My Radio Iraq\n"));
            // The relative logo l.png is expected back as base + "l.png", resolved against the
            // folder of the list URL.
            Station station = radios.get(0);
            // A null state is 0, which the sync deletes; the position starts at number - 1.
            assertEquals(Arrays.asList(base + "l.png", "u", 0, 6), Arrays.asList(station.getLogo(),
                    station.getStreamUrl(), station.getState(), station.getPosition()));
        }
    }
}
