/* Replacement server: device and push registration (common/*.do). */
package stubserver;

class CommonEndpoints {

    static void register(ReplacementServer server) {
        final ServerState state = server.state;
        server.on("common/registerDevice.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                state.device(req.require("deviceId"));
                return Boolean.TRUE;
            }
        });
        server.on("common/saveRegistrationId.do", new ReplacementServer.Endpoint() {
            @Override
            public Object handle(Req req) throws ApiException {
                state.device(req.require("deviceId")).regId = req.require("regId");
                return Boolean.TRUE;
            }
        });
    }
}
