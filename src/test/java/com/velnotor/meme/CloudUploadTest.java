package com.velnotor.meme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.Record;
import com.cookpad.puree.storage.PureeSQLiteStorage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallalin.meme.library4cloud.ConfigServiceStandIn;
import com.rallalin.meme.library4cloud.LogRegistrar;
import com.rallalin.meme.library4cloud.common.constant.Labels;
import com.rallalin.meme.library4cloud.common.exception.Library4CloudException;
import com.rallalin.meme.library4cloud.config.AppConfig;
import com.rallalin.meme.library4cloud.crypto.AesCipher;
import com.rallalin.meme.library4cloud.dao.AccessToken;
import com.rallalin.meme.library4cloud.dao.DaoMaster;
import com.rallalin.meme.library4cloud.dao.SDKSQLiteOpenHelper;
import com.rallalin.meme.library4cloud.request.MEMEJsonLogRequest;
import com.rallalin.meme.library4cloud.request.MEMEJsonLogResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import bolts.Task;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Each standard record handed to library4cloud and carried to Kinesis (kinesalite on this machine),
 * and the rules that the upload rests on.
 */
public class CloudUploadTest extends PhoneHost {
    /** The key that the test plist's config service address is encrypted with. */
    static final String AES_KEY = "example-aes-key-0000";
    static final String LOG = "{\"capturedAt\":\"Tue, 14 Nov 2023 22:13:20 +0000\",\"numBlinks\":16.0}";

    final AmazonKinesisClient kinesis = new AmazonKinesisClient(new BasicAWSCredentials("local", "local"));

    static String config(String stream, int acquisitionInterval, int retentionDays, int logSize, int maxRetry) {
        return "{\"aes_key\":\"" + AES_KEY + "\",\"aws\":{\"credentials\":{\"access_key_id\":\"local\","
                + "\"secret_access_key\":\"local\"},\"kinesis\":{\"stream_name\":\"" + stream + "\"},"
                + "\"s3\":{\"bucket_name\":\"logs\",\"max_byte_length\":1048576}},\"puree\":[{\"log_type\":\"memelog\","
                + "\"flush_interval\":200,\"log_limit\":10,\"max_retry_count\":" + maxRetry + ",\"retention_period\":"
                + retentionDays + ",\"log_size\":" + logSize + ",\"config_acquisition_interval\":" + acquisitionInterval + "}]}";
    }

    void initialize(String config) {
        LogRegistrar.initialize(app, "user-1", new AppConfig("client-key", "client-secret", "2.0.0", "project-1", config));
        setNetwork(true);
    }

    String newStream(boolean create) {
        kinesis.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
        String name = "memelog-" + System.nanoTime();
        if (create) {
            kinesis.createStream(name, 1);
            waitFor("the stream", () -> "ACTIVE".equals(kinesis.describeStream(name).getStreamDescription().getStreamStatus()));
        }
        return name;
    }

    List<JsonObject> read(String stream) {
        String shard = kinesis.describeStream(stream).getStreamDescription().getShards().get(0).getShardId();
        String iterator = kinesis.getShardIterator(stream, shard, "TRIM_HORIZON").getShardIterator();
        List<JsonObject> sent = new ArrayList<>();
        for (Record record : kinesis.getRecords(new GetRecordsRequest().withShardIterator(iterator)).getRecords()) {
            byte[] bytes = new byte[record.getData().remaining()];
            record.getData().get(bytes);
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                sent.add(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return sent;
    }

    boolean stored() {
        return !new PureeSQLiteStorage(app).select("memelog", 10).isEmpty();
    }

    static MEMEJsonLogRequest request(String jsonLog) {
        MEMEJsonLogRequest request = new MEMEJsonLogRequest();
        request.setOsVersion("35");
        request.setMacAddress(ADDRESS);
        request.setDeviceFwVersion("1.0.9");
        request.setDeviceHwVersion("5");
        request.setModelType(2);
        request.setJsonLog(jsonLog);
        return request;
    }

    static String error(Task<MEMEJsonLogResult> task) {
        Library4CloudException error = (Library4CloudException) task.getError();
        return error.getError() + " " + error.getErrorDescription();
    }

    @Test
    public void aStandardRecordReachesTheStream() {
        String stream = newStream(true);
        eyewear.streams(MemeLibTest.STANDARD_RECORD);
        MemeLib lib = connectedLibrary(MemeLibTest.DEVICE_INFO);
        initialize(config(stream, 3600, 7, 4096, 3));
        lib.startDataReport((MemeStandardListener) data -> { });
        waitFor("a record in the stream", () -> !read(stream).isEmpty());
        lib.stopDataReport();

        JsonObject sent = read(stream).get(0);
        assertEquals("user-1", sent.get("user_id").getAsString());
        JsonObject data = sent.getAsJsonObject("data");
        assertEquals(ADDRESS, data.get("mac_address").getAsString());
        assertEquals("1.0.9", data.get("device_fw_version").getAsString());
        assertEquals("5", data.get("device_hw_version").getAsString());
        assertEquals(2, data.get("model_type").getAsInt());
        JsonObject record = data.getAsJsonObject("json_log");
        assertEquals("Tue, 14 Nov 2023 22:13:20 +0000", record.get("capturedAt").getAsString());
        assertEquals(16.0, record.get("numBlinks").getAsDouble(), 0.001);
        assertEquals(MemeFocusResult.MEME_FCS_LEVEL_2.getId(), record.get("focus").getAsInt());
        waitFor("the storage emptied", () -> !stored());
    }

    @Test
    public void aPassedIntervalFetchesATokenAndTheConfigAndKeepsTheToken() throws Exception {
        String first = newStream(true);
        String second = newStream(true);
        ConfigServiceStandIn service = new ConfigServiceStandIn(4568, "client-key", "client-secret", 3600,
                config(second, 1, 7, 4096, 3));
        try {
            initialize(config(first, 1, 7, 4096, 3));
            Thread.sleep(1100);
            LogRegistrar.registerLog(request(LOG));
            waitFor("the log sent with the new config", () -> read(second).size() == 1);
            AesCipher cipher = new AesCipher(AES_KEY);
            AccessToken token = new DaoMaster(new SDKSQLiteOpenHelper(app).getReadableDatabase()).newSession()
                    .getAccessTokenDao().load(cipher.encryptHex("client-key"));
            assertEquals("token-1", cipher.decryptHex(token.getAccessToken()));
            assertEquals("Bearer", cipher.decryptHex(token.getTokenType()));
            assertEquals(3600, token.getExpires());

            Thread.sleep(1100);
            LogRegistrar.registerLog(request(LOG));
            waitFor("the second log", () -> read(second).size() == 2);
            assertEquals(1, service.tokensIssued.get());
            assertEquals(2, service.configsServed.get());
            assertTrue(read(first).isEmpty());
        } finally {
            service.stop();
        }
    }

    @Test
    public void aTokenWithinFiveMinutesOfItsExpiryIsFetchedAgain() throws Exception {
        String stream = newStream(true);
        ConfigServiceStandIn service = new ConfigServiceStandIn(4568, "client-key", "client-secret", 300,
                config(stream, 1, 7, 4096, 3));
        try {
            initialize(config(stream, 1, 7, 4096, 3));
            for (int sent = 1; sent <= 2; sent++) {
                Thread.sleep(1100);
                LogRegistrar.registerLog(request(LOG));
                final int count = sent;
                waitFor("the log", () -> read(stream).size() == count);
            }
            assertEquals(2, service.tokensIssued.get());
        } finally {
            service.stop();
        }
    }

    @Test
    public void registerLogChecksTheRequest() {
        assertTrue(error(LogRegistrar.registerLog(request(LOG))).startsWith("uninitialized_error"));
        initialize(config(newStream(false), 3600, 7, LOG.getBytes(StandardCharsets.UTF_8).length, 3));

        MEMEJsonLogRequest noOs = request(LOG);
        noOs.setOsVersion(null);
        assertEquals("invalid_param OSバージョン:未設定です。", error(LogRegistrar.registerLog(noOs)));
        MEMEJsonLogRequest noFw = request(LOG);
        noFw.setDeviceFwVersion("");
        assertEquals("invalid_param デバイスFWバージョン:未設定です。", error(LogRegistrar.registerLog(noFw)));
        MEMEJsonLogRequest noHw = request(LOG);
        noHw.setDeviceHwVersion(null);
        assertEquals("invalid_param デバイスHWバージョン:未設定です。", error(LogRegistrar.registerLog(noHw)));
        assertEquals("invalid_param JSONログ:サイズが上限を超えています。",
                error(LogRegistrar.registerLog(request(LOG + " "))));
        assertEquals("invalid_param JSONログ:不正です。", error(LogRegistrar.registerLog(request("[16.0]"))));
        assertEquals("0", LogRegistrar.registerLog(request("{}")).getResult().getStatus());
    }

    @Test
    public void aConfigWithoutAnS3SectionIsTaken() {
        initialize(config(newStream(false), 3600, 7, 4096, 3)
                .replace(",\"s3\":{\"bucket_name\":\"logs\",\"max_byte_length\":1048576}", ""));
        assertEquals("0", LogRegistrar.registerLog(request(LOG)).getResult().getStatus());
    }

    @Test
    public void logsPastTheRetentionPeriodAreDroppedUnsent() {
        String stream = newStream(true);
        initialize(config(stream, 3600, 0, 4096, 3));
        LogRegistrar.registerLog(request(LOG));
        waitFor("the log stored", this::stored);
        waitFor("the log dropped", () -> !stored());
        assertTrue(read(stream).isEmpty());
    }

    @Test
    public void aSendErrorKeepsTheLogsForTheNextTry() {
        String stream = newStream(false);
        initialize(config(stream, 3600, 7, 4096, 20));
        LogRegistrar.registerLog(request(LOG));
        String retry = "処理結果: " + Labels.getCodeMessage("2");
        waitFor("a failed try", () -> ShadowLog.getLogsForTag("Library4Cloud").stream().anyMatch(l -> l.msg.contains(retry)));
        assertTrue(stored());

        kinesis.createStream(stream, 1);
        waitFor("the next try", () -> {
            try {
                return read(stream).size() == 1;
            } catch (RuntimeException notYetActive) {
                return false;
            }
        });
        waitFor("the storage emptied", () -> !stored());
    }
}
