/*
 * Shared by scorm-1.2.js and scorm-2004.js: calls into the app's AndroidAPI bridge and keeps the
 * session state and last error of the SCORM API object a launcher page defines.
 */
var ScormCommon = {

    /* Runs a bridge call; the bridge's null (or a failed call) comes back as "". */
    call: function (bridgeCall) {
        try {
            var result = bridgeCall();
            return (result === null || result === undefined) ? "" : String(result);
        } catch (e) {
            ScormCommon.log("AndroidAPI call failed: " + e);
            return "";
        }
    },

    /* The bridge takes strings: undefined becomes "", anything else its text. */
    text: function (value) {
        return (value === null || value === undefined) ? "" : String(value);
    },

    log: function (message) {
        try {
            AndroidAPI.log(message);
        } catch (e) {
            // no bridge: nowhere to log
        }
    },

    /*
     * Session state of one API object: "initialized" and "terminated" flags, the last error code
     * and the texts of the codes it reports.
     */
    createSession: function (errorTexts) {
        return {
            initialized: false,
            terminated: false,
            lastError: "0",
            errorTexts: errorTexts,

            /* Sets the error code and returns the given result. */
            fail: function (code, result) {
                this.lastError = String(code);
                return result;
            },

            succeed: function (result) {
                this.lastError = "0";
                return result;
            },

            errorString: function (code) {
                var text = this.errorTexts[String(code)];
                return text === undefined ? "" : text;
            }
        };
    }
};
