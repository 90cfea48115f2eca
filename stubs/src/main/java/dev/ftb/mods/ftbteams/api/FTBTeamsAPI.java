// Stand-in for FTB Teams' API entry: the team manager, loaded once the world's teams are read.
package dev.ftb.mods.ftbteams.api;

public final class FTBTeamsAPI {
    private static final API API = new API();

    private FTBTeamsAPI() {
    }

    public static API api() {
        return API;
    }

    public static final class API {
        private volatile TeamManager manager;

        public boolean isManagerLoaded() {
            return manager != null;
        }

        public TeamManager getManager() {
            return manager;
        }

        /** Called by the stand-in server when it loads a world's teams; null when it stops. */
        public void setManager(TeamManager manager) {
            this.manager = manager;
        }
    }
}
