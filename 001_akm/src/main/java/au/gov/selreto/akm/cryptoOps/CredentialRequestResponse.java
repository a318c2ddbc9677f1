/*
 * Parses the JSON reply to an auto-renewal request into either one set of certificate details or a
 * list of error messages. processResponse first tries the success shape (messageId,
 * clientRequestId, pkcs7, serialNumber, sha1FingerPrint). If any step of that throws, it reparses
 * the text as an error reply carrying a messages array. If that also fails, or the body is empty,
 * it records a single CLN0001 error. Callers check hasReturnedError and only then read the P7C,
 * request id, legal name and fingerprint, all taken from the first stored entry.
 */
package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.StringReader;
import java.security.Security;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.abr.bouncycastle.jce.provider.BouncyCastleProvider;
import org.abr.bouncycastle.util.encoders.Base64;
import org.abr.bouncycastle.util.encoders.Hex;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class CredentialRequestResponse {

    private final Logger m_logger = LoggerFactory.getLogger(CredentialRequestResponse.class);

    private byte[] m_response = null;

    private List<requestDetails> m_requestList = null;

    /**
     * Filled only by processResponse; a non-empty list is what hasReturnedError reports, and
     * entries from repeated calls accumulate.
     */
    List<CredentialRequestResponseError> errorList = new LinkedList<CredentialRequestResponseError>();


    public CredentialRequestResponse(byte[] response) {

        m_response = response;
        m_requestList = new LinkedList<requestDetails>();
    }



    private void SetUnknownError() {
        errorList.add(new CredentialRequestResponseError("CLN0001", "Unknown error. No P7C response data has been received from the Credential Manager.", "", ""));
    }


    public void processResponse(PBEMapper pbeMapper) {


        // Registration repeats on every call; the JCA ignores a provider whose name is already
        // installed.
        Security.addProvider(new BouncyCastleProvider());

        m_response = (new String(m_response)).getBytes();
        String jsonString = new String(m_response);
        LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "json response length -> " + jsonString.length());
        // An empty body skips parsing entirely and records the CLN0001 error.
        if (m_response.length != 0) {

                LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "Auto-renew => ***BEGIN RESPONSE***\n" + jsonString + "\n******END******" );

                // parse response - if we fail we assume this is an error
                try {
                    // No field of the reply supplies a legal name, so getLegalName always returns
                    // an empty string after a success reply.
                    String legalName = "";

                    JsonReader jsonReader = Json.createReader(new StringReader(jsonString));
                    JsonObject jsonObject = jsonReader.readObject();
                    // required fields; a missing one means this is not a successful response
                    jsonObject.getString("messageId");
                    // messageId and serialNumber are read only for their side effect: getString
                    // throws when a key is missing or is not a string, which sends control to the
                    // error-reply branch.
                    String clientRequestId = jsonObject.getString("clientRequestId");
                    String pkcs7 = jsonObject.getString("pkcs7");
                    jsonObject.getString("serialNumber");
                    String sha1FingerPrint = jsonObject.getString("sha1FingerPrint");
                    byte[] pkcs7Bytes = pkcs7.getBytes("ASCII");
                    String finger;
                    try {
                        // The hex fingerprint is rewritten as Base64 of its bytes, e.g. "0a0b"
                        // becomes bytes 0x0a 0x0b and then "Cgs="; if hex decoding throws, the raw
                        // string is kept as given.
                        finger = new String(Base64.encode(Hex.decode(sha1FingerPrint))).intern();
                    } catch (Exception ex) {
                        finger = (new String(sha1FingerPrint)).intern();
                    }

                    // This single entry is the only one ever added, which is why the getters read
                    // index 0.
                    m_requestList.add(new requestDetails(clientRequestId, new String(pkcs7Bytes).intern(), legalName, finger));

                } catch (Exception ex) {

                    // Reached after any exception in the success branch; messageId and
                    // clientRequestId must again be present as strings, or the reply counts as
                    // unknown.
                    try {
                        // it wasn't a p7c, so it might be an error message
                        JsonReader jsonReader = Json.createReader(new StringReader(jsonString));
                        JsonObject jsonObject = jsonReader.readObject();
                        jsonObject.getString("messageId");
                        jsonObject.getString("clientRequestId");
                        JsonArray jsonArray = jsonObject.getJsonArray("messages");
                        Iterator<JsonValue> jsonArrayEntries = jsonArray.iterator();

                        while (jsonArrayEntries.hasNext()) {
                            JsonValue val = jsonArrayEntries.next();
                            // Each entry must be an object with string code, description,
                            // parameter and type. A cast or getString failure jumps to the catch
                            // below, which keeps the errors already added and appends CLN0001
                            // after them.
                            JsonObject jobj = (JsonObject) val;
                            String code = jobj.getString("code");
                            String descripton = jobj.getString("description");
                            String parameter = jobj.getString("parameter");
                            String type = jobj.getString("type");
                            CredentialRequestResponseError error = new CredentialRequestResponseError(code, descripton, parameter, type);
                            errorList.add(error);
                            LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "CredentialRequestResponse.processResponse (" + code + ") " + descripton +
                                    "   -parameter: " + parameter + "   -type: " + type);
                        }

                    } catch (Exception ex1) {
                        SetUnknownError();
                        LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "CredentialRequestResponse - processResponse, error occurred: " + ex1);
                    }
            }

        } else {
            SetUnknownError();
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "CredentialRequestResponse - processResponse, there was no request response for auto renew");
        }
    }


    /**
     * True after an error reply, an unparseable reply or an empty body; false after a parsed
     * success reply, since that path adds no error.
     */
    public boolean hasReturnedError() {
        return (errorList.size() > 0);
    }


    /**
     * Precondition: a success reply was processed. Otherwise the list is empty and get(0) throws
     * IndexOutOfBoundsException, as it also does in the three getters below.
     */
    public String getP7c() {
        return m_requestList.get(0).getp7();
    }


    public String getLegalName() {
        return m_requestList.get(0).getLegalName();
    }


    public String getRequestId() { return m_requestList.get(0).getId(); }


    public String getFingerPrint() {
        return m_requestList.get(0).getFingerPrint();
    }


    private class requestDetails {

        private final Logger m_logger = LoggerFactory.getLogger(requestDetails.class);

        private String m_id = "";
        private String m_p7 = "";
        private String m_legalName = "";
        private String m_fingerPrint = "";


        protected requestDetails(String id, String p7, String legalName, String fingerPrint) {
            m_id = id;
            m_p7 = p7;
            m_legalName = legalName;
            m_fingerPrint = fingerPrint;
        }


        protected String getId() {
            return m_id;
        }


        protected  String getp7() {
            return m_p7;
        }


        protected String getLegalName() {
            return m_legalName;
        }


        protected String getFingerPrint() {
            return m_fingerPrint;
        }
    }


    /**
     * One entry from the messages array; the unknown-error case uses code CLN0001 with an empty
     * parameter and type.
     */
    private class CredentialRequestResponseError {

        private final Logger m_logger = LoggerFactory.getLogger(CredentialRequestResponseError.class);

        String code;
        String description;
        String parameter;
        String type;


        CredentialRequestResponseError(String code, String description, String parameter, String type) {
            this.code = code;
            this.description = description;
            this.parameter = parameter;
            this.type = type;
        }
    }

}
