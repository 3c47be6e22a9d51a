/*
 * Sends text records to an Amazon Kinesis stream in the ap-northeast-1 region, using one async
 * client built once in the constructor from either session or basic credentials. putRecords gzips
 * each string and packs all of them into a single PutRecords request. sendRecords turns the SDK's
 * callback into a bolts Task that fails on a throttling error and otherwise carries the SDK
 * result.
 */
package com.rallalin.meme.library4cloud.internal.kinesis;

import bolts.Task;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisAsyncClient;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.rallalin.meme.library4cloud.internal.Logger;
import com.rallalin.meme.library4cloud.common.util.GzipUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KinesisSender {
    private AmazonKinesisAsyncClient client;

    public KinesisSender(String accessKeyId, String secretAccessKey, String sessionToken) {
        // A non-null token selects temporary session credentials; otherwise the plain key pair is
        // used.
        if (sessionToken != null) {
            AWSSessionCredentials awsCredentials = new BasicSessionCredentials(accessKeyId, secretAccessKey, sessionToken);
            client = new AmazonKinesisAsyncClient(awsCredentials);
        } else {
            AWSCredentials awsCredentials = new BasicAWSCredentials(accessKeyId, secretAccessKey);
            client = new AmazonKinesisAsyncClient(awsCredentials);
        }
        client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));

        // Both secrets are masked; only the key id is shown, and only when debug logging is on.
        Logger.debug("Kinesis accessKeyId = %s, secretAccessKey = %s, sessionToken = %s", accessKeyId,
                secretAccessKey == null ? null : "****", sessionToken == null ? null : "****");
    }

    public Task<PutRecordsResult> putRecords(String streamName, Map<String, List<String>> records) {
        try {
            PutRecordsRequest requests = new PutRecordsRequest();
            List<PutRecordsRequestEntry> entries = new ArrayList<PutRecordsRequestEntry>();

            // Each string becomes one entry with its map key as partition key: {"a":[x,y],"b":[z]}
            // gives three entries, with x and y sharing "a". The whole map goes out in one
            // request.
            for (String key : records.keySet()) {
                for (String record : records.get(key)) {
                    PutRecordsRequestEntry partition = new PutRecordsRequestEntry();
                    // Data is gzipped UTF-8, so consumers of the stream must decompress it.
                    ByteBuffer buffer = ByteBuffer.wrap(GzipUtil.gzip(record.getBytes("UTF-8")));
                    partition.withPartitionKey(key)
                            .withData(buffer);
                    entries.add(partition);
                }
            }

            requests.setStreamName(streamName);
            requests.setRecords(entries);
            return sendRecords(requests);
        } catch (IOException e) {
            // UTF-8 and an in-memory gzip do not fail; rethrow passes the checked exception on undeclared.
            throw rethrow(e);
        }
    }

    public Task<PutRecordsResult> sendRecords(PutRecordsRequest requests) {
        final Task<PutRecordsResult>.TaskCompletionSource completionSource = Task.create();

        client.putRecordsAsync(requests, new AsyncHandler<PutRecordsRequest, PutRecordsResult>() {
            @Override
            public void onError(final Exception e) {
                completionSource.setError(e);
            }

            @Override
            public void onSuccess(PutRecordsRequest requests, PutRecordsResult result) {
                // Only a ProvisionedThroughputExceededException entry fails the task; other
                // per-record errors still complete with the result, so callers must check
                // getFailedRecordCount themselves.
                if (result.getFailedRecordCount() > 0) {
                    final List<PutRecordsResultEntry> putRecordsResultEntryList = result.getRecords();
                    for (int i = 0; i < putRecordsResultEntryList.size(); i++) {
                        if ("ProvisionedThroughputExceededException".equals(putRecordsResultEntryList.get(i).getErrorCode())) {
                            AmazonServiceException e = new AmazonServiceException("一時的にCLOUDの処理能力の限界を超えました。");
                            completionSource.setError(e);
                            // Returning here stops setResult, which would throw on a task that is
                            // already completed.
                            return;
                        }
                    }
                }
                completionSource.setResult(result);
            }
        });

        // Returned at once; it completes later from the SDK callback.
        return completionSource.getTask();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
