/*
 * Runs an HTTP request, logs the response headers at debug level, and turns unacceptable outcomes
 * into HttpApiException. Callers therefore receive only responses with status 200 or 201 and a
 * non-empty body, or status 204.
 */
package com.rallalin.meme.library4cloud.http;

import com.rallalin.meme.library4cloud.internal.Logger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpApiClient {

    private HttpClient httpClient = new DefaultHttpClient();

    /**
     * HttpUriRequestを実行し、ApiResponseを返します。
     *
     * @throws IOException 通信エラー、またはHttpApiException（HTTPステータスが400系・500系・想定外の場合や、レスポンスボディが空の場合）。
     */
    public ApiResponse execute(HttpUriRequest request) throws IOException {
        HttpResponse response = httpClient.execute(request);
        ApiResponse apiResponse = new ApiResponse(response);
        logHeaders(response.getAllHeaders());
        int statusCode = response.getStatusLine().getStatusCode();

        // Short-circuiting means the body is read only for 200 and 201. Example: 404 enters the
        // block, is not 204, fails the 200/201 test and is below 500, so ClientError is thrown. A
        // 200 with an empty body reaches the final branch and gets EmptyBody.
        if (((statusCode != 200) && (statusCode != 201)) || apiResponse.isBodyEmpty()) {
            if (statusCode == 204) {
                // 204はボディが無くても正常として返す。
                return apiResponse;
            } else if ((statusCode != 200) && (statusCode != 201)) {
                // The 500 check must come before the 400 check, because any code of 500 or more
                // also satisfies >= 400. Codes below 400 other than 200, 201 and 204, such as 302,
                // fall to UnsupportedHttpStatus.
                if (statusCode >= 500) {
                    String msg = String.format("API実行でサーバのシステムエラーが発生しました。一時的な障害の可能性があります。statusCode = %d", statusCode);
                    throw new HttpApiException(HttpApiException.ErrorType.ServerError, msg);
                } else if (statusCode >= 400) {
                    String msg = String.format("API実行でクライアント起因のエラーが発生しました。クライアントID・シークレットの設定間違い、アプリケーション不具合の可能性があります。statusCode = %d", statusCode);
                    throw new HttpApiException(HttpApiException.ErrorType.ClientError, msg);
                } else {
                    String msg = String.format("API実行でAPIサーバから想定外のHTTPステータスが返却されました。アプリケーション不具合の可能性があります。statusCode = %d", statusCode);
                    // 未サポートステータス時
                    throw new HttpApiException(HttpApiException.ErrorType.UnsupportedHttpStatus, msg);
                }
            } else {
                throw new HttpApiException(HttpApiException.ErrorType.EmptyBody, "レスポンスボディが空です。");
            }
        }
        return apiResponse;
    }

    private void logHeaders(Header[] headers) {
        // Joins headers as "name : value" separated by commas; an empty header array logs empty
        // brackets.
        StringBuffer buf = new StringBuffer();
        for (Header header : headers) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            String clause = String.format("%s : %s", header.getName(), header.getValue());
            buf.append(clause);
        }
        Logger.debug("response header = [%s]", buf.toString());
    }
}
