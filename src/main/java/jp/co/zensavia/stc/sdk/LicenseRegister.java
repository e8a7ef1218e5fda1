/*
 * Registers a product license with an HTTPS server and turns an accepted reply into an
 * RSA-encrypted token, then later decrypts such a token for the native library. registStart stores
 * the proxy and starts HttpAsync, whose background step POSTs the product key and STC ID, first to
 * one server and then the other, with up to three attempts each. It parses the reply's <Result>
 * key=value pairs into mHttpResMap. onPostExecute reads that map, maps the outcome to a status,
 * builds a tab-separated token when the remaining days are 9999, and hands both to the proxy. The
 * key pair lives in the Android Keystore under the alias passed to the constructor, so encryption
 * here and setStcLicense's decryption share one key.
 */
package jp.co.zensavia.stc.sdk;

import android.net.Uri;
import android.os.AsyncTask;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Holds one Keystore key pair, the proxy used for logging and callbacks, and the state of the
 * latest registration; mProxy must be set by registStart before any request or log call runs.
 */
public class LicenseRegister {

    static {
        // load stc-lib native dynamic library.
        System.loadLibrary("stccore");
    }

    /// HTTP通信 リクエストリトライ回数
    private static final int HTTP_REQUEST_RETRY = 3;
    /// HTTP通信 リトライのタイムアウト1
    private static final int HTTP_SO_TIMEOUT1 = 3000;
    /**
     * Milliseconds, paired with HTTP_SO_TIMEOUT1 for the first two of the three attempts against
     * each server.
     */
    private static final int HTTP_CONNECTION_TIMEOUT1 = 3000;
    /// HTTP通信 リトライのタイムアウト2
    private static final int HTTP_SO_TIMEOUT2 = 5000;
    /**
     * Milliseconds, paired with HTTP_SO_TIMEOUT2 for the third attempt against a server.
     */
    private static final int HTTP_CONNECTION_TIMEOUT2 = 5000;
    /// HTTP通信 改行コード
    private static final String EOL = "\r\n";
    /// レスポンスパラメータ '<Result>'
    private static final String HTTP_RESPONSE_START = "<Result>";
    /// レスポンスパラメータ '</Result>'
    private static final String HTTP_RESPONSE_END = "</Result>";
    /// レスポンスパラメータ 'serverid'
    private static final String HTTP_KEY_SERVER = "serverid";
    /// キー生成に用いる識別子
    private String mAlias = "";
    /// サーバ通信接続先
    private static final int SERVER_MODE = 1;

    // For CipherParameter
    private static final String KEY_PROVIDER = "AndroidKeyStore";

    /**
     * Encodes the token text before encryption and decodes the decrypted bytes back to text, so
     * both directions agree.
     */
    private static final String CHARSET = "UTF-8";
    /// 暗号化・復号に使用するアルゴリズム
    private static final String ALGORITHM = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    /// キーストア
    private KeyStore mKeyStore = null;

    /// プロダクトキー
    private String mProductKey;
    /// STCID
    private String mStcId;
    /// プロキシ
    private LicenseRegisterProxy mProxy;
    /// 通信結果
    public HashMap<String, String> mHttpResMap = new HashMap<String, String>();
    // For http
    public int mStatus = 0;
    /**
     * Replaced by a new task on each registStart; an AsyncTask instance can be executed only once.
     */
    private HttpAsync mHttp = null;

    /**
     * doInBackground runs the network exchange on a worker thread; onPostExecute receives its
     * status code on the main thread and turns the shared mHttpResMap into the proxy callback.
     */
    public class HttpAsync extends AsyncTask<String, Void, Integer> {

        /**
         * 1日の秒数
         */
        double _TIMEINTERVAL_SECONDS_PER_DAY = 86400.0;
        /**
         * 日付書式
         */
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd HH:mm:ss");
        public HttpAsync() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Expects five strings in the order registStart passes them: product key, STC ID,
            // previous server id, then the session ids; fewer than five throws
            // ArrayIndexOutOfBoundsException.
            String product_key = params[0];
            String stc_id = params[1];
            String server_id = params[2];
            String ser1_session_id = params[2];
            String ser2_session_id = params[4];

            // プロダクトキーを保持
            mProductKey = product_key;

            // STCIDを保持
            mStcId = stc_id;

            // The returned value is the last HTTP status seen, or 0 when no response arrived, and
            // becomes onPostExecute's argument.
            int res = requestHttp(product_key,
                                    stc_id,
                                    server_id,
                                    ser1_session_id,
                                    ser2_session_id);
            return (res);
        }

        /**
         * Server number 1 selects the first host; any other number selects the second.
         */
        private String getServerAddr(int no){
            if (no == 1) {
                return "auth1.license.example";
            }
            return "auth2.license.example";
        }

        /**
         * HTTP通信要求.
         * @param productkey プロダクトキー
         * @return HTTPステータス
         */
        private int requestHttp(String productkey,
                                String stc_id,
                                String server_id,
                                String ser1_session_id,
                                String ser2_session_id) {

            // ret stays 0 until a response code arrives; the outer loop runs at most two rounds,
            // one per server, and stops as soon as ret is 200.
            int ret = 0;
            mProxy.registTraceLog(
                    String.format("Request start(license regist):%s",
                                mProductKey
                    )
            );
            // サーバ通信のリトライ
            for (int retry = 0; retry < 2 && ret != 200; retry++) {

                int nServer_id = 0;
                boolean bStcid = false;
                String act_session_id = "";

                // A previous server id of "1" reverses the order to server 2 then server 1; an
                // empty or any other value keeps server 1 first. registStart passes "", so a fresh
                // request goes to server 1 first.
                if (!server_id.equals("")) {
                    // 前回通信済みの場合
                    if (server_id.equals("1")) {
                        bStcid = true;
                    }
                }

                // サーバ通信用URL 組み立て
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme("https");
                if( !bStcid ) {
                    if (retry == 0) {
                        // サーバ1を1回目のリクエスト先とする
                        uriBuilder.authority(getServerAddr(1));
                        uriBuilder.path("license/activation/request");
                        // The session id sent always belongs to the server being contacted, and
                        // nServer_id records that server for the reply map.
                        act_session_id = ser1_session_id;
                        nServer_id = 1;
                    }else{
                        // サーバ2を2回目のリクエスト先とする
                        uriBuilder.authority(getServerAddr(2));
                        uriBuilder.path("license/activation/request");
                        act_session_id = ser2_session_id;
                        nServer_id = 2;
                    }
                }else {
                    if (retry == 0) {
                        // サーバ2を1回目のリクエスト先とする
                        uriBuilder.authority(getServerAddr(2));
                        uriBuilder.path("license/activation/request");
                        act_session_id = ser2_session_id;
                        nServer_id = 2;
                    }else{
                        // サーバ1を2回目のリクエスト先とする
                        uriBuilder.authority(getServerAddr(1));
                        uriBuilder.path("license/activation/request");
                        act_session_id = ser1_session_id;
                        nServer_id = 1;
                    }
                }
                // HTTP通信 内容(ボディ)組み立て
                StringBuilder contentsBuilder = new StringBuilder();
                // Builds "request=licenseauth100&productkey=K&stcid=S", adding "&sessionid=X" only
                // when the chosen session id is non-empty; the values are appended as they are.
                contentsBuilder.append("request=licenseauth100");
                contentsBuilder.append("&");
                contentsBuilder.append(String.format("productkey=%s", productkey));
                contentsBuilder.append("&");
                contentsBuilder.append(String.format("stcid=%s", stc_id));
                if (!act_session_id.equals("")) {
                    contentsBuilder.append("&");
                    contentsBuilder.append(String.format("sessionid=%s", act_session_id));
                }
                // Content-Length counts UTF-8 bytes, matching the writer's charset; if the
                // encoding lookup failed it would stay 0.
                int iContentsLength = 0;
                try {
                    iContentsLength = contentsBuilder.toString().getBytes("utf-8").length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Up to three attempts against the same server; a 200 breaks out, and any other
                // result tries again.
                for(int succo = 0; succo < 3; succo++) {
                    HttpURLConnection connection = null;
                    OutputStreamWriter os = null;
                    BufferedReader br = null;
                    try {
                        // The URL is rebuilt each attempt from the same builder, so every attempt
                        // hits the same host and path.
                        URL url = new URL(Uri.decode(uriBuilder.build().toString()));
                        connection = (HttpURLConnection) url.openConnection();

                        // タイムアウト設定
                        if ( succo < 2 ){
                            // Attempts 0 and 1 use 3000 ms, attempt 2 uses 5000 ms, for both
                            // connect and read.
                            connection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT1);
                            connection.setReadTimeout(HTTP_SO_TIMEOUT1);
                        }else{
                            connection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT2);
                            connection.setReadTimeout(HTTP_SO_TIMEOUT2);
                        }
                        connection.setUseCaches(false);
                        connection.setChunkedStreamingMode(0);
                        connection.setRequestMethod("POST");

                        // ライセンス認証用のヘッダ要素の設定
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", String.format("application/x-www-form-urlencoded"));
                        connection.setRequestProperty("Content-Length", String.valueOf(iContentsLength));

                        // ボディ(内容)の書き込み要求
                        connection.setDoOutput(true);
                        // Opening the output stream starts the connection, so every header and
                        // setDoOutput must be set before this line.
                        os = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);

                        // ライセンス認証の内容(ボディ)を書き込み
                        os.write(contentsBuilder.toString());
                        os.flush();

                        // HTTP通信実行
                        final int iResponseCode = connection.getResponseCode();
                        // Only a 200 reply is read and parsed; any other code is kept in ret and
                        // the attempt is retried.
                        if (iResponseCode == 200) {
                            // 通信結果を取得
                            StringBuilder resultBuilder = new StringBuilder();
                            br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String line = "";
                            while ((line = br.readLine()) != null) {
                                // readLine drops line breaks, so CRLF is put back after every line
                                // and the text between the markers keeps its layout.
                                resultBuilder.append(String.format("%s%s", line, EOL));
                            }
                            String result = resultBuilder.toString();
                            int posS = result.indexOf(HTTP_RESPONSE_START);
                            int posE = result.indexOf(HTTP_RESPONSE_END);
                            // When either marker is missing, the map is left as it was but 200 is
                            // still returned, so onPostExecute sees success with whatever the map
                            // holds.
                            if (posS >= 0 && posE >= 0) {
                                // Takes the text after "<Result>" up to "</Result>"; for example
                                // "<Result>sessionid=12&remainday=9999</Result>" yields
                                // "sessionid=12&remainday=9999".
                                String response = result.substring(HTTP_RESPONSE_START.length() + posS, posE);
                                String[] data = response.split("&");
                                // Cleared first so values from an earlier reply cannot mix in;
                                // serverid is stored before the reply pairs, so a reply pair named
                                // serverid would replace it.
                                mHttpResMap.clear();
                                mHttpResMap.put(HTTP_KEY_SERVER, String.valueOf(nServer_id));
                                for (int i = 0; i < data.length; i++) {
                                    // Splits each pair at its first '=', so a value may itself
                                    // contain '='; pieces with no '=' are skipped.
                                    int dataPos = data[i].indexOf("=");
                                    if (dataPos >= 0) {
                                        String col = data[i].substring(0, dataPos);
                                        String detail = data[i].substring(dataPos + 1);
                                        mHttpResMap.put(col, detail);
                                    }
                                }
                            }
                            ret = iResponseCode;
                            break;
                        }
                        // A non-200 code is remembered, so if all attempts fail the last code is
                        // what onPostExecute reports.
                        ret = iResponseCode;
                    } catch (MalformedURLException e) {
                        mProxy.registTraceLog(
                                String.format("Network error(license regist):%s",
                                        e.getMessage()
                                )
                        );
                        // 0 means no usable response and becomes status -1 (network failure) in
                        // onPostExecute.
                        ret = 0;
                    } catch (IOException e) {
                        mProxy.registTraceLog(
                                String.format("interval error(license regist):%s",
                                        e.getMessage()
                                )
                        );
                        ret = 0;
                    } finally {
                        // 後処理
                        try {
                            // Cleanup runs after every attempt; a failure while closing is only
                            // logged and does not change ret.
                            if( br != null ){
                                br.close();
                            }
                            if (os != null) {
                                os.flush();
                                os.close();
                            }
                            if (connection != null) {
                                connection.disconnect();
                            }
                        } catch (IOException e) {
                            mProxy.registTraceLog(
                                    String.format("interval error(license regist):%s",
                                            e.getMessage()
                                    )
                            );
                            e.printStackTrace();
                        }
                    }
                    // 成功した場合、ループを抜けリトライ終了
                    if( ret == 200 ){
                        break;
                    }
                }
            }
            // Either 200 from the first successful attempt, or the result of the very last attempt
            // across both servers.
            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result != null) {
                if (result != 200) {
                    // 0 maps to -1 (network), any other non-200 code maps to -2 (server error),
                    // and 200 maps to 1 before the reply is checked.
                    if (result == 0) {
                        // 通信障害
                        mStatus = -1;
                    } else {
                        // サーバ処理異常
                        mProxy.registTraceLog(
                                String.format("Http server error(license regist):http_status=%d",
                                        result
                            )
                        );
                        mStatus = -2;
                    }
                } else {
                    // 通信は成功
                    mStatus = 1;
                }

                String token = "";

                // Only a 200 result reads the map; mStatus then becomes 0 unless the reply marks
                // the key invalid or expired.
                if (mStatus == 1) {
                    // 処理完了

                    // 接続先サーバid
                    String serverId = mHttpResMap.get(HTTP_KEY_SERVER);
                    // 残り日数
                    String remainDay = mHttpResMap.get("remainday");
                    String sessionId = mHttpResMap.get("sessionid");

                    // 処理失敗以外は正常入力と見做す
                    mStatus = 0;

                    // セッションIDが 0000 の場合はプロダクトキー不正
                    if (sessionId.compareTo("0000") == 0) {
                        // A session id of "0000" means an invalid product key: status -5 and an
                        // empty token.
                        mStatus = -5;
                        mProxy.registTraceLog(
                                String.format("Invalid product key:%s"
                                        , mProductKey
                                )
                        );
                    }else {
                        // 利用可能日数を4桁でパディングする。
                        int rmd = Integer.parseInt(remainDay);
                        // Pads to four digits, e.g. "12" becomes "0012"; a non-numeric value makes
                        // parseInt throw NumberFormatException.
                        remainDay = String.format("%04d", rmd);

                        // 利用可能日数が 0 以下の場合
                        if (rmd <= 0) {
                            // Zero or negative remaining days means expiry: status -6 and an empty
                            // token.
                            mStatus = -6;
                            mProxy.registTraceLog(
                                    String.format("Product license has expired:%s"
                                            , mProductKey
                                    )
                            );
                        } else {
                            // 利用可能日数が 9999 である場合
                            if (rmd == 9999) {
                                // トークン生成
                                token = makeToken(
                                        mProductKey,
                                        mStcId,
                                        serverId,
                                        remainDay,
                                        sessionId
                                );
                            }
                            // Reached for any positive day count, but the token is built only when
                            // the count is exactly 9999; other counts report status 0 with an
                            // empty token. makeToken returns null if encryption fails.
                            mProxy.registTraceLog(
                                    String.format("Resisted license:%s token=%s]"
                                            , mProductKey
                                            , token
                                    )
                            );
                        }
                    }
                }

                // res exists only for the log line: -1 logs -2, -2 logs -3, and the other statuses
                // (0, -5, -6) log 0.
                int res = 0;

                if (mStatus == -1) {
                    // 通信障害発生
                    res = -2;
                    // ログ出力
                    mProxy.registTraceLog(
                            String.format("Network error(license regist)")
                    );
                } else if (mStatus == -2) {
                    // サーバー処理異常
                    res = -3;
                }
                // The proxy then receives mStatus, which is 0 on success, -1 network failure, -2
                // server error, -5 invalid key or -6 expired, together with the token or "".
                mProxy.registTraceLog(
                        String.format("License regist response(code=%d)", res)
                );
                // レスポンス
                mProxy.onReciveResponse(mStatus, token);
                return;
            }
        }
    }

    /**
     * The package name becomes the Keystore alias, and the key pair is created here if it is
     * absent, so a later instance with the same package can decrypt tokens made by an earlier one.
     */
    public LicenseRegister(String appPackage) {
        mAlias = appPackage;

        prepareKeyStore();
    }

    /**
     * Returns 0 at once; the real outcome arrives later through proxy.onReciveResponse. As an
     * AsyncTask start, it is meant to be called on the main thread.
     */
    public int registStart(LicenseRegisterProxy proxy) {
        int res = 0;
        mProxy = proxy;

        // 初期化
        mStatus = 0;
        String server_id = "";
        String ser1_session_id = "";
        String ser2_session_id = "";

        if (mHttp != null)
            mHttp = null;

        // http アクセス
        mHttp = new HttpAsync();
        // Proxy values 2 and 4 become the product key and STC ID; the server id and both session
        // ids are always empty here, so server 1 is tried first.
        mHttp.execute(proxy.getAuthValue(2)
                    , proxy.getAuthValue(4), server_id, ser1_session_id, ser2_session_id);
        return res;
    }

    /**
     * トークン生成を実行する。
     * @param product_key プロダクトキー
     * @param stc_id STCアプリID。
     * @param server_id サーバーID
     * @param remainday ライセンス有効残り日数
     * @param session_id セッションID
     * @return 暗号化したトークン文字列を返す。失敗時はnull。
     **/
    private String makeToken(String product_key, String stc_id,
                             String server_id, String remainday, String session_id) {
        // Joins the fields with tabs, e.g. "K\tS\t1\t9999\tX"; the result is what setStcLicense
        // later recovers after decryption.
        StringBuffer keys = new StringBuffer();

        keys.append(product_key);
        keys.append("\t");
        keys.append(stc_id);
        keys.append("\t");
        keys.append(server_id);
        keys.append("\t");
        keys.append(remainday);
        keys.append("\t");
        keys.append(session_id);

        return encryptString(keys.toString());
    }

    /**
     * 暗号処理に使用するキーストアの準備を行います.
     */
    private void prepareKeyStore() {
        try {
            mKeyStore = KeyStore.getInstance(KEY_PROVIDER);
            // The Android Keystore provider needs load(null) before entries can be read or
            // created.
            mKeyStore.load(null);

            // キーが取得できない場合、キーペアの生成
            createNewKey(mKeyStore, mAlias);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * キーペアを生成します.
     * @param keyStore キーストア
     * @param alias 生成するキーストアエイリアス
     */
    private void createNewKey(KeyStore keyStore, String alias) {
        try {
            // A new pair is generated only when the alias is missing or has no certificate;
            // otherwise the existing key is reused and earlier tokens stay decryptable.
            if (!keyStore.containsAlias(alias) ||
                    keyStore.getCertificate(alias) == null) {

                // RSAアルゴリズムでKeyPairGeneratorオブジェクトを取得
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA, KEY_PROVIDER);
                // The private key is limited to decryption with OAEP padding and SHA-256 or
                // SHA-512 digests, matching ALGORITHM; encryption uses the public key taken from
                // the certificate.
                keyPairGenerator.initialize(
                    new KeyGenParameterSpec.Builder(
                            alias, 
                            KeyProperties.PURPOSE_DECRYPT 
                            ).setDigests( 
                                KeyProperties.DIGEST_SHA256, 
                                KeyProperties.DIGEST_SHA512
                            ).setEncryptionPaddings(
                                "OAEPPadding"
                            ).build());
                keyPairGenerator.generateKeyPair();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 入力した文字列を暗号化します.
     * @param inputText 暗号化する文字列
     * @return 暗号化した文字列
     */
    private String encryptString(String inputText) {
        // Any failure, including a missing key or certificate, returns null and is logged only
        // when a proxy is set.
        try {
            // 公開鍵を取得
            PublicKey publicKey = mKeyStore.getCertificate(mAlias).getPublicKey();
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            // Cipherの初期化
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            // "OAEPWithSHA-256AndMGF1Padding"による暗号化
            cipherOutputStream.write(inputText.getBytes(CHARSET));
            // Closing the cipher stream finishes the RSA operation; before that the output buffer
            // holds no ciphertext.
            cipherOutputStream.close();

            // 16進文字列に変換して返す
            StringBuffer buf = new StringBuffer();
            byte[] bytes = outputStream.toByteArray();
            for (int i = 0; i < bytes.length; i++) {
                // Each byte becomes two lowercase hex digits, e.g. byte -1 gives "ff", so the
                // string is twice the ciphertext length.
                buf.append(String.format("%02x", bytes[i]));
            }

            return buf.toString();
        } catch (Exception e) {
            if( mProxy != null ) {
                mProxy.registTraceLog(
                        String.format("interval error(license regist[encode]):%s",
                                e.getMessage()
                        )
                );
            }
        }
        return null;
    }

    /**
     * 入力した文字列を復号します.
     * @param encryptedText 復号する文字列
     * @return 復号した文字列
     **/
    private String decryptString(String encryptedText) {
        String ret = null;

        try {
            // A null or empty token is not decrypted and null is returned.
            if (encryptedText != null && encryptedText.length() != 0) {
                // 秘密鍵を取得
                PrivateKey privateKey = (PrivateKey) mKeyStore.getKey(mAlias, null);
                Cipher cipher = Cipher.getInstance(ALGORITHM);
                // Cipherの初期化
                cipher.init(Cipher.DECRYPT_MODE, privateKey);

                // Reverses encryptString's hex form: 512 hex characters give 256 bytes; an odd
                // trailing character is ignored.
                int num = encryptedText.length() / 2;
                byte[] bytes = new byte[num];
                for (int i = 0; i < num; i++) {
                    // Any non-hex pair throws NumberFormatException, which is caught below and
                    // turns the result into null.
                    bytes[i] = (byte) Integer.parseInt(encryptedText.substring(i * 2, (i + 1) * 2), 16);
                }

                CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(bytes), cipher);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int b;
                while ((b = cipherInputStream.read()) != -1) {
                    outputStream.write(b);
                }

                outputStream.close();
                // Decoded with the same charset used for encryption, giving back the tab-separated
                // token text.
                ret = outputStream.toString(CHARSET);
            }

        } catch (Exception e) {
            if( mProxy != null ) {
                mProxy.registTraceLog(
                        String.format("interval error(license regist[decode]):%s",
                                e.getMessage()
                        )
                );
            }
        }
        return ret;
    }

    /**
     * トークンを復号してネイティブ側に設定する。
     * @param token 暗号化されたトークン
     * @return 設定結果。復号できない場合は-1を返す。
     **/
    public int setStcLicense(String token){

        int ret = -1;
        String dec = decryptString(token);
        if ((dec != null) && (dec != "")) {
            // Only successfully decrypted text reaches the native side, and its return value is
            // passed back to the caller.
            ret = setStcInnerToken(dec);
        }
        return ret;
    }

    /**
     * Implemented in the "stccore" library that the static block loads when the class is first
     * used.
     */
    public native int setStcInnerToken(String inner);
}
