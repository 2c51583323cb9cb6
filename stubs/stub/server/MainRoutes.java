/*
 * Part of the server stand-in (see StubServer): the start-up screen's per-city settings
 * (SettingsLoader). Each entry names its country and city and carries the city's settings in the
 * JSON form of the app's BasicSettings; seed.json may hold them under "cityConfigs".
 */
package stub.server;

final class MainRoutes {

    private MainRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.on("GET", "api/v2/settings/cities", false, call -> StubServer.Reply.json(state.list("cityConfigs")));
    }
}
