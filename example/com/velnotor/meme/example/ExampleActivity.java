package com.velnotor.meme.example;

import android.app.Activity;
import android.os.Bundle;

import com.rallalin.meme.library4cloud.LogRegistrar;
import com.rallalin.meme.library4cloud.config.AppConfig;
import com.velnotor.meme.MemeLib;
import com.velnotor.meme.MemeStatus;

/**
 * The library's short example: what an app does when it starts. It initialises MemeLib with its
 * client id and secret and library4cloud with its cloud config, starts a scan and prints what
 * each call returns.
 */
public class ExampleActivity extends Activity {
    static final String CLIENT_ID = "example-client-id";
    static final String CLIENT_SECRET = "example-client-secret";
    static final String CLOUD_CONFIG = "{\"aes_key\":\"example-aes-key-0000\","
            + "\"aws\":{\"credentials\":{\"access_key_id\":\"example\",\"secret_access_key\":\"example\"},"
            + "\"kinesis\":{\"stream_name\":\"memelog\"},\"s3\":{\"bucket_name\":\"memelog\",\"max_byte_length\":1048576}},"
            + "\"puree\":[{\"log_type\":\"memelog\",\"flush_interval\":60000,\"log_limit\":100,\"max_retry_count\":5,"
            + "\"retention_period\":7,\"log_size\":10240,\"config_acquisition_interval\":3600}]}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemeLib.setAppClientID(this, CLIENT_ID, CLIENT_SECRET);
        MemeLib memeLib = MemeLib.getInstance();
        System.out.println("MemeLib.getInstance().getSDKVersion(): " + memeLib.getSDKVersion());

        LogRegistrar.initialize(this, "example-user",
                new AppConfig(CLIENT_ID, CLIENT_SECRET, "1.0.0", "example-project", CLOUD_CONFIG));
        System.out.println("LogRegistrar.initialize(): done");

        MemeStatus status = memeLib.startScan(address -> System.out.println("memeFoundCallback: " + address));
        System.out.println("MemeLib.startScan(): " + status);
    }
}
