// Stand-in for FTB Teams' API entry point: the server's team manager.
package dev.ftb.mods.ftbteams.api;

public final class FTBTeamsAPI {
    private static final API API = new API();

    private FTBTeamsAPI() {
    }

    public static API api() {
        return API;
    }

    public static final class API {
        private final TeamManager manager = new TeamManager();

        public boolean isManagerLoaded() {
            return true;
        }

        public TeamManager getManager() {
            return manager;
        }
    }
}
