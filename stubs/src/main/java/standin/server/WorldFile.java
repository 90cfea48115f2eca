// Stand-in for a saved world and its mods' state: reads the JSON world file (README, "World file") into a server:
// its levels, the blocks, block entities and entities in their chunks (with per-tick work costs), the chunk tickets
// (vanilla /forceload, region tickets, chunk loaders forcing chunks through NeoForge's ForcedChunkManager, placed
// by a player when one is named) and the players, online through a connection or known to the profile cache.
// "mods" names the other mods the world runs with (FTB Chunks/Teams: present in LoadingModList only when named);
// "ftb_teams" fills FTB Teams' manager, and a team's force-loaded claims become FTB Chunks' forced tickets.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.ForcedChunkManager;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class WorldFile {
    private static final Map<String, TicketType<Long>> CUSTOM_TYPES = new ConcurrentHashMap<>();
    private static final List<String> OPTIONAL_MODS = List.of(FTBChunksAPI.MOD_ID, "ftbteams");
    private final JsonObject json;

    private WorldFile(JsonObject json) {
        this.json = json;
    }

    public static WorldFile read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            return new WorldFile(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    public int viewDistance() {
        return json.has("view_distance") ? json.get("view_distance").getAsInt() : 10;
    }

    public int simulationDistance() {
        return json.has("simulation_distance") ? json.get("simulation_distance").getAsInt() : 10;
    }

    /** The dedicated server's max-tick-time property in milliseconds, after which its watchdog stops it. */
    public long maxTickTime() {
        return json.has("max_tick_time") ? json.get("max_tick_time").getAsLong() : 60_000L;
    }

    /** Creates the levels, fills them and lets the players in, on this thread as the server thread. */
    public void load(MinecraftServer server) {
        server.loadOnThisThread(() -> loadLevels(server));
    }

    private void loadLevels(MinecraftServer server) {
        JsonObject levels = json.getAsJsonObject("levels");
        List<ResourceKey<Level>> dimensions = new ArrayList<>();
        levels.keySet().forEach(id -> dimensions.add(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(id))));
        server.createLevels(dimensions);
        for (Map.Entry<String, JsonElement> entry : levels.entrySet()) {
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(entry.getKey())));
            fillLevel(level, entry.getValue().getAsJsonObject());
        }
        for (JsonElement element : array(json, "players")) {
            addPlayer(server, element.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> entry : levels.entrySet()) {
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(entry.getKey())));
            addTickets(server, level, entry.getValue().getAsJsonObject());
        }
        loadMods(server);
    }

    private void loadMods(MinecraftServer server) {
        List<String> mods = new ArrayList<>();
        array(json, "mods").forEach(mod -> mods.add(mod.getAsString()));
        // Unlike NeoForge, whose mod list is fixed when the game launches, here the optional FTB
        // mods count as loaded only when this world's "mods" names them, and every other name in
        // "mods" is added as given.
        OPTIONAL_MODS.forEach(LoadingModList.get()::removeMod);
        mods.forEach(LoadingModList.get()::addMod);
        TeamManager teams = mods.contains("ftbteams") ? new TeamManager() : null;
        for (JsonElement element : array(json, "ftb_teams")) {
            JsonObject spec = element.getAsJsonObject();
            UUID id = UUID.fromString(spec.get("id").getAsString());
            if (teams != null) {
                teams.addTeam(new Team(id, UUID.fromString(spec.get("owner").getAsString()), spec.get("name").getAsString(),
                        spec.has("player_team") && spec.get("player_team").getAsBoolean()));
            }
            JsonObject claims = spec.has("force_loaded") && mods.contains(FTBChunksAPI.MOD_ID)
                    ? spec.getAsJsonObject("force_loaded") : new JsonObject();
            for (Map.Entry<String, JsonElement> dimension : claims.entrySet()) {
                ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension.getKey())));
                dimension.getValue().getAsJsonArray().forEach(chunk -> ForcedChunkManager.forceChunk(level, FTBChunksAPI.rl("default"),
                        id, chunkPos(chunk).x, chunkPos(chunk).z, true, true));
            }
        }
        FTBTeamsAPI.api().setManager(teams);
    }

    private static void fillLevel(ServerLevel level, JsonObject data) {
        if (data.has("spawn")) {
            level.setDefaultSpawnPos(blockPos(data.get("spawn")), 0);
        }
        for (JsonElement element : array(data, "blocks")) {
            JsonObject block = element.getAsJsonObject();
            BlockPos pos = blockPos(block.get("pos"));
            storedChunk(level, pos).setBlockState(pos, block(block.get("block").getAsString()), false);
        }
        for (JsonElement element : array(data, "chunks")) {
            JsonObject spec = element.getAsJsonObject();
            level.getChunkSource().chunkMap.storedChunk(chunkPos(spec.get("chunk"))).tickCostMicros = intOr(spec, "work_us", 0);
        }
        for (JsonElement element : array(data, "block_entities")) {
            JsonObject spec = element.getAsJsonObject();
            ResourceLocation type = ResourceLocation.parse(spec.get("type").getAsString());
            BlockPos pos = blockPos(spec.get("pos"));
            BlockState state = block(spec.has("block") ? spec.get("block").getAsString() : type.toString());
            BlockEntity blockEntity = blockEntityType(type).create(pos, state);
            blockEntity.tickCostMicros = intOr(spec, "work_us", 0);
            LevelChunk chunk = storedChunk(level, pos);
            chunk.setBlockState(pos, state, false);
            chunk.setBlockEntity(blockEntity);
        }
        for (JsonElement element : array(data, "entities")) {
            JsonObject spec = element.getAsJsonObject();
            EntityType<?> type = entityType(ResourceLocation.parse(spec.get("type").getAsString()));
            for (int i = 0; i < intOr(spec, "count", 1); i++) {
                Entity entity = type.create(level);
                entity.tickCostMicros = intOr(spec, "work_us", 0);
                if (spec.has("name")) {
                    entity.setCustomName(Component.literal(spec.get("name").getAsString()));
                }
                place(level, entity, spec);
            }
        }
        for (JsonElement element : array(data, "items")) {
            JsonObject spec = element.getAsJsonObject();
            Item item = BuiltInRegistries.ITEM.register(ResourceLocation.parse(spec.get("item").getAsString()), new Item());
            for (int i = 0; i < intOr(spec, "count", 1); i++) {
                ItemEntity entity = EntityType.ITEM.create(level);
                entity.setItem(new ItemStack(item, intOr(spec, "stack", 1)));
                entity.tickCostMicros = intOr(spec, "work_us", 0);
                place(level, entity, spec);
            }
        }
    }

    private static void addTickets(MinecraftServer server, ServerLevel level, JsonObject data) {
        for (JsonElement element : array(data, "forced")) {
            ChunkPos pos = chunkPos(element);
            level.setChunkForced(pos.x, pos.z, true);
        }
        for (JsonElement element : array(data, "region_tickets")) {
            JsonObject spec = element.getAsJsonObject();
            ChunkPos pos = chunkPos(spec.get("chunk"));
            int distance = intOr(spec, "distance", 2);
            String type = spec.get("type").getAsString();
            switch (type) {
                case "start" -> level.getChunkSource().addRegionTicket(TicketType.START, pos, distance, Unit.INSTANCE);
                case "dragon" -> level.getChunkSource().addRegionTicket(TicketType.DRAGON, pos, distance, Unit.INSTANCE);
                case "portal" -> level.getChunkSource().addRegionTicket(TicketType.PORTAL, pos, distance, pos.getWorldPosition());
                default -> level.getChunkSource().addRegionTicket(
                        CUSTOM_TYPES.computeIfAbsent(type, name -> TicketType.create(name, Long::compare)), pos, distance, pos.toLong());
            }
        }
        for (JsonElement element : array(data, "loaders")) {
            JsonObject spec = element.getAsJsonObject();
            ResourceLocation controller = ResourceLocation.parse(spec.get("controller").getAsString());
            boolean ticking = !spec.has("ticking") || spec.get("ticking").getAsBoolean();
            List<ChunkPos> chunks = new ArrayList<>();
            array(spec, "chunks").forEach(chunk -> chunks.add(chunkPos(chunk)));
            if (spec.has("entity")) {
                UUID owner = UUID.fromString(spec.get("entity").getAsString());
                chunks.forEach(pos -> ForcedChunkManager.forceChunk(level, controller, owner, pos.x, pos.z, true, ticking));
                continue;
            }
            BlockPos pos = blockPos(spec.get("pos"));
            BlockState state = block(spec.get("block").getAsString());
            storedChunk(level, pos).setBlockState(pos, state, false);
            ServerPlayer placer = spec.has("placed_by")
                    ? server.getPlayerList().getPlayer(UUID.fromString(spec.get("placed_by").getAsString())) : null;
            if (placer != null) {
                // A player places a block only in a loaded chunk.
                level.getChunkAt(pos);
                // A canceled place event here only skips this loader's tickets while the block set
                // above stays in the chunk, whereas NeoForge undoes a placement whose place event
                // is canceled.
                if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, placer)).isCanceled()) {
                    continue;
                }
            }
            if (chunks.isEmpty()) {
                chunks.add(new ChunkPos(pos));
            }
            chunks.forEach(chunk -> ForcedChunkManager.forceChunk(level, controller, pos, chunk.x, chunk.z, true, ticking));
        }
    }

    private static void addPlayer(MinecraftServer server, JsonObject spec) {
        GameProfile profile = new GameProfile(UUID.fromString(spec.get("uuid").getAsString()), spec.get("name").getAsString());
        // Each player gets the op level from "op" (default 0), where vanilla's op takes the level
        // from the server's op-permission-level property.
        server.getPlayerList().op(profile, intOr(spec, "op", 0));
        server.getProfileCache().add(profile);
        if (!spec.has("online") || !spec.get("online").getAsBoolean()) {
            return;
        }
        ResourceLocation dimension = ResourceLocation.parse(spec.has("dimension") ? spec.get("dimension").getAsString() : "minecraft:overworld");
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        ServerPlayer player = new ServerPlayer(server, level, profile);
        BlockPos pos = spec.has("pos") ? blockPos(spec.get("pos")) : level.getSharedSpawnPos();
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Whether the client runs NeoForge comes from "modded" (default true) rather than from the
        // login handshake that decides it in NeoForge.
        server.getPlayerList().placeNewPlayer(new Connection(!spec.has("modded") || spec.get("modded").getAsBoolean()), player);
    }

    private static void place(ServerLevel level, Entity entity, JsonObject spec) {
        JsonArray pos = spec.getAsJsonArray("pos");
        entity.setPos(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble());
        level.addFreshEntity(entity);
    }

    private static LevelChunk storedChunk(ServerLevel level, BlockPos pos) {
        return level.getChunkSource().chunkMap.storedChunk(new ChunkPos(pos));
    }

    /**
     * Blocks, items, block entity types and entity types named by the world are registered as
     * plain objects while the world loads, whereas vanilla freezes its registries before any world
     * loads.
     */
    private static BlockState block(String id) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.parse(id), new Block()).defaultBlockState();
    }

    private static BlockEntityType<?> blockEntityType(ResourceLocation id) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id,
                new BlockEntityType<>(BlockEntity::new, BlockEntity::serverTick));
    }

    private static EntityType<?> entityType(ResourceLocation id) {
        return BuiltInRegistries.ENTITY_TYPE.register(id, new EntityType<>(Entity::new));
    }

    private static Iterable<JsonElement> array(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }

    private static int intOr(JsonObject object, String name, int fallback) {
        return object.has(name) ? object.get(name).getAsInt() : fallback;
    }

    private static BlockPos blockPos(JsonElement element) {
        JsonArray pos = element.getAsJsonArray();
        return new BlockPos(pos.get(0).getAsInt(), pos.get(1).getAsInt(), pos.get(2).getAsInt());
    }

    private static ChunkPos chunkPos(JsonElement element) {
        JsonArray pos = element.getAsJsonArray();
        return new ChunkPos(pos.get(0).getAsInt(), pos.get(1).getAsInt());
    }
}
