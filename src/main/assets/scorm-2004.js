/*
 * The SCORM 2004 run-time API (window.API_1484_11) for lessons shown in the launcher's frame:
 * every call goes to the app's AndroidAPI bridge. Needs common.js.
 */
(function () {
    var session = ScormCommon.createSession({
        "0": "No error",
        "101": "General exception",
        "103": "Already initialized",
        "104": "Content instance terminated",
        "112": "Termination before initialization",
        "113": "Termination after termination",
        "122": "Retrieve data before initialization",
        "123": "Retrieve data after termination",
        "132": "Store data before initialization",
        "133": "Store data after termination",
        "142": "Commit before initialization",
        "143": "Commit after termination",
        "201": "General argument error",
        "301": "General get failure",
        "351": "General set failure"
    });

    /* The error code for a call made outside a running session, or 0 while one runs. */
    function stateError(beforeInitialization, afterTermination) {
        if (session.terminated) {
            return afterTermination;
        }
        return session.initialized ? 0 : beforeInitialization;
    }

    window.API_1484_11 = {

        Initialize: function (param) {
            if (session.terminated) {
                return session.fail(104, "false");
            }
            if (session.initialized) {
                return session.fail(103, "false");
            }
            ScormCommon.call(function () {
                return AndroidAPI.Initialize(ScormCommon.text(param));
            });
            session.initialized = true;
            return session.succeed("true");
        },

        Terminate: function (param) {
            var error = stateError(112, 113);
            if (error) {
                return session.fail(error, "false");
            }
            session.terminated = true;
            ScormCommon.call(function () {
                return AndroidAPI.Terminate(ScormCommon.text(param));
            });
            return session.succeed("true");
        },

        GetValue: function (element) {
            var error = stateError(122, 123);
            if (error) {
                return session.fail(error, "");
            }
            if (!element) {
                return session.fail(301, "");
            }
            return session.succeed(ScormCommon.call(function () {
                return AndroidAPI.GetValue(ScormCommon.text(element));
            }));
        },

        SetValue: function (element, value) {
            var error = stateError(132, 133);
            if (error) {
                return session.fail(error, "false");
            }
            if (!element) {
                return session.fail(351, "false");
            }
            ScormCommon.call(function () {
                return AndroidAPI.SetValue(ScormCommon.text(element), ScormCommon.text(value));
            });
            return session.succeed("true");
        },

        Commit: function (param) {
            var error = stateError(142, 143);
            if (error) {
                return session.fail(error, "false");
            }
            ScormCommon.call(function () {
                return AndroidAPI.Commit(ScormCommon.text(param));
            });
            return session.succeed("true");
        },

        GetLastError: function () {
            return session.lastError;
        },

        GetErrorString: function (errorCode) {
            return session.errorString(errorCode);
        },

        GetDiagnostic: function (errorCode) {
            return session.errorString(errorCode === "" || errorCode === undefined
                ? session.lastError : errorCode);
        }
    };
})();
