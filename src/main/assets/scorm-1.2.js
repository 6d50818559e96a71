/*
 * The SCORM 1.2 run-time API (window.API) for lessons shown in the launcher's frame: every call
 * goes to the app's AndroidAPI bridge. Needs common.js.
 */
(function () {
    var session = ScormCommon.createSession({
        "0": "No error",
        "101": "General exception",
        "201": "Invalid argument error",
        "301": "Not initialized"
    });

    window.API = {

        LMSInitialize: function (param) {
            if (session.initialized) {
                return session.fail(101, "false");
            }
            ScormCommon.call(function () {
                return AndroidAPI.Initialize(ScormCommon.text(param));
            });
            session.initialized = true;
            return session.succeed("true");
        },

        LMSFinish: function (param) {
            if (!session.initialized) {
                return session.fail(301, "false");
            }
            session.initialized = false;
            ScormCommon.call(function () {
                return AndroidAPI.Finish(ScormCommon.text(param));
            });
            return session.succeed("true");
        },

        LMSGetValue: function (element) {
            if (!session.initialized) {
                return session.fail(301, "");
            }
            if (!element) {
                return session.fail(201, "");
            }
            return session.succeed(ScormCommon.call(function () {
                return AndroidAPI.GetValue(ScormCommon.text(element));
            }));
        },

        LMSSetValue: function (element, value) {
            if (!session.initialized) {
                return session.fail(301, "false");
            }
            if (!element) {
                return session.fail(201, "false");
            }
            ScormCommon.call(function () {
                return AndroidAPI.SetValue(ScormCommon.text(element), ScormCommon.text(value));
            });
            return session.succeed("true");
        },

        LMSCommit: function (param) {
            if (!session.initialized) {
                return session.fail(301, "false");
            }
            ScormCommon.call(function () {
                return AndroidAPI.Commit(ScormCommon.text(param));
            });
            return session.succeed("true");
        },

        LMSGetLastError: function () {
            return session.lastError;
        },

        LMSGetErrorString: function (errorCode) {
            return session.errorString(errorCode);
        },

        LMSGetDiagnostic: function (errorCode) {
            return session.errorString(errorCode === "" || errorCode === undefined
                ? session.lastError : errorCode);
        }
    };
})();
