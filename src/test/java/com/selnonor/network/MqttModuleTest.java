/*
 * Calls MqttModule as the app host would, against real mosquitto processes started on free
 * loopback ports. Results are read from the host's mqtt_event events: kinds lists their event
 * field in order, messages picks the message field for one kind, and await runs the loopers until
 * enough events of a kind exist. Each broker started is kept in brokers, so tearDown can first
 * disconnect the module, then destroy the host, then stop and reap every broker.
 */
package com.selnonor.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.WritableMap;
import com.selnonor.Host;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** MQTTModule as the host calls it, against a mosquitto the test starts on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class MqttModuleTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final List<Process> brokers = new ArrayList<>();
    private Host host;
    private MqttModule mqtt;

    @Before
    public void setUp() {
        host = new Host();
        mqtt = host.module("MQTTModule");
    }

    @After
    public void tearDown() throws Exception {
        mqtt.disConnected();
        host.destroy();
        for (Process broker : brokers) {
            broker.destroy();
            // Waiting for each broker to exit keeps ports and processes from outliving the test.
            broker.waitFor();
        }
    }

    @Test
    public void connectsReceivesSubscribedMessagesAndReconnects() throws Exception {
        String url = "tcp://127.0.0.1:" + startBroker("allow_anonymous true");
        // Subscribing before the client exists and again while connecting must not cause a
        // duplicate delivery or an error. Only one "on" message is expected.
        mqtt.subscribe("car/state");
        mqtt.creatClient(url, "app", false, null, null);
        mqtt.subscribe("car/state");
        assertEquals("connected", await("connect", 1).get(0));
        mqtt.subscribe("car/state");
        // Empty topics are passed to check they add no events of their own.
        mqtt.subscribe("");
        mqtt.unsub("");
        publish(url, "car/state", "on");
        assertEquals(Map.of("data", "on"), await("message", 1).get(0));

        mqtt.unsub("car/state");
        publish(url, "car/state", "off");
        // After unsubscribing, a second of looper time passes, and the message count must still be
        // 1, so "off" was never delivered.
        Host.run(1000);
        assertEquals(1, messages("message").size());

        // Recreating a client while connected, and later disconnecting then recreating, each add
        // one connectionLost before the next connect, as the final kinds list shows.
        mqtt.creatClient(url, "app", false, null, null);
        await("connect", 2);
        mqtt.disConnected();
        // Subscribing between disConnected and the new client must not double the later delivery
        // of "again".
        mqtt.subscribe("car/state");
        mqtt.creatClient(url, "app", false, null, null);
        await("connect", 3);
        mqtt.subscribe("car/state");
        publish(url, "car/state", "again");
        assertEquals(Map.of("data", "again"), await("message", 2).get(1));
        assertEquals(List.of("connect", "message", "connectionLost", "connect", "connectionLost", "connect",
                "message"), kinds());
    }

    @Test
    public void noBrokerIsAnError() throws Exception {
        // freePort closes its socket before returning, so nothing listens on that port and the
        // connect fails.
        mqtt.creatClient("tcp://127.0.0.1:" + freePort(), "app", false, null, null);
        assertEquals("connection failure", await("error", 1).get(0));
    }

    @Test
    public void brokerGoneIsConnectionLostAndDisconnectedLetsANewClientConnect() throws Exception {
        mqtt.creatClient("tcp://127.0.0.1:" + startBroker("allow_anonymous true"), "app", false, null, null);
        await("connect", 1);
        // Killing the broker must surface as connectionLost. disConnected must still work
        // afterwards, so a client for a new broker can connect.
        brokers.get(0).destroy();
        await("connectionLost", 1);
        mqtt.disConnected();
        mqtt.creatClient("tcp://127.0.0.1:" + startBroker("allow_anonymous true"), "app", false, null, null);
        await("connect", 2);
    }

    @Test
    public void withoutNetworkItRetriesEvery3sUntilTheNetworkIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        mqtt.creatClient("tcp://127.0.0.1:" + startBroker("allow_anonymous true"), "app", false, null, null);
        Host.run(1000);
        shadowOf(cm).setActiveNetworkInfo(network);
        Host.run(1500);
        // At 2.5 s without a connection, no event of any kind has been sent, so a missing network
        // produces no error. The connect comes only after the network returns.
        assertEquals(List.of(), kinds());
        await("connect", 1);
    }

    @Test
    public void disConnectedBeforeAConnectIsAnErrorAndANewClientConnects() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        String url = "tcp://127.0.0.1:" + startBroker("allow_anonymous true");
        mqtt.creatClient(url, "app", false, null, null);
        mqtt.disConnected();
        // Disconnecting before any connection happened is reported as an error event, and a later
        // client still connects.
        assertEquals("Can't disconnect", await("error", 1).get(0));
        shadowOf(cm).setActiveNetworkInfo(network);
        mqtt.creatClient(url, "app", false, null, null);
        await("connect", 1);
    }

    @Test
    public void sslConnectsWithUserAndPasswordTrustingOnlyTheShippedCa() throws Exception {
        String tls = "allow_anonymous false\npassword_file " + resource("passwd") + "\n";
        // The "localhost" host name matches the shipped broker certificate. The client passes user
        // and password, and the broker refuses anonymous clients.
        mqtt.creatClient("ssl://localhost:" + startBroker(tls + "certfile " + resource("broker.crt")
                + "\nkeyfile " + resource("broker.key")), "app", true, "car", "secret");
        assertEquals("connected", await("connect", 1).get(0));
        mqtt.disConnected();

        File crt = new File(dir.getRoot(), "other.crt"), key = new File(dir.getRoot(), "other.key");
        // A fresh self-signed certificate, also named for localhost, valid one day. The host name
        // therefore matches, and the later failure comes only from the certificate not chaining to
        // the shipped CA.
        assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt",
                "ec_paramgen_curve:P-256", "-nodes", "-subj", "/CN=localhost", "-addext",
                "subjectAltName=DNS:localhost", "-days", "1", "-keyout", key.getPath(), "-out",
                crt.getPath()).redirectErrorStream(true).start().waitFor());
        mqtt.creatClient("ssl://localhost:" + startBroker(tls + "certfile " + crt + "\nkeyfile " + key),
                "app", true, "car", "secret");
        assertEquals("connection failure", await("error", 1).get(0));
    }

    private int startBroker(String conf) throws Exception {
        int port = freePort();
        File file = dir.newFile();
        Files.writeString(file.toPath(), "user root\nlistener " + port + " 127.0.0.1\n" + conf + "\n");
        brokers.add(new ProcessBuilder("mosquitto", "-c", file.getPath()).redirectErrorStream(true)
                .redirectOutput(dir.newFile()).start());
        // Polls the port up to 101 times, 50 ms apart (about 5 s), then rethrows the last
        // connection error.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return port;
            } catch (java.io.IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String resource(String name) throws Exception {
        // The resource is converted to a file path because mosquitto reads it from disk.
        return new File(MqttModuleTest.class.getResource("/mqtt/" + name).toURI()).getPath();
    }

    private static void publish(String url, String topic, String payload) throws Exception {
        // A separate short-lived client with its own client id publishes at QoS 1, not retained. A
        // later subscriber therefore never receives an earlier message.
        MqttClient client = new MqttClient(url, "test", new MemoryPersistence());
        client.connect();
        client.publish(topic, payload.getBytes(), 1, false);
        client.disconnect();
        client.close();
    }

    private List<String> kinds() {
        List<String> kinds = new ArrayList<>();
        for (Object event : host.events("mqtt_event")) {
            kinds.add((String) ((WritableMap) event).toHashMap().get("event"));
        }
        return kinds;
    }

    /** The message of each mqtt_event of that kind. */
    private List<Object> messages(String kind) {
        List<Object> found = new ArrayList<>();
        for (Object event : host.events("mqtt_event")) {
            Map<String, Object> map = ((WritableMap) event).toHashMap();
            if (kind.equals(map.get("event"))) {
                found.add(map.get("message"));
            }
        }
        return found;
    }

    /** Runs the loopers until there are n events of that kind (10 s max) and returns their messages. */
    private List<Object> await(String kind, int n) {
        // Up to 1000 steps of 10 ms. On a shortfall, the assertion message lists the event kinds
        // that did arrive.
        for (int i = 0; i < 1000 && messages(kind).size() < n; i++) {
            Host.run(10);
        }
        assertEquals(kinds().toString(), n, messages(kind).size());
        return messages(kind);
    }
}
