package com.brinemex.serverwarashi.client.world;

/**
 * Animation time for the flame shader, taken from the game time so every marker animates in step
 * and pauses with the game. Times wrap so they stay precise as floats.
 */
final class WorldFlameAnimationClock {
    private static final float TICKS_PER_SECOND = 20.0f;
    /**
     * The noise scrolls through a texture that tiles, so its time wraps every 20 minutes.
     */
    private static final long NOISE_PERIOD_TICKS = 24_000L;
    /**
     * Particles loop within a 60 second period; the epoch counts the periods so particle seeds
     * change when the time wraps, and wraps itself at 2^15.
     */
    private static final long PARTICLE_PERIOD_TICKS = 1_200L;

    private WorldFlameAnimationClock() {
    }

    static Snapshot sample(long gameTime, float partialTick) {
        float noiseSeconds = (Math.floorMod(gameTime, NOISE_PERIOD_TICKS) + partialTick) / TICKS_PER_SECOND;
        float particleSeconds = (Math.floorMod(gameTime, PARTICLE_PERIOD_TICKS) + partialTick) / TICKS_PER_SECOND;
        int particleEpoch = (int) (Math.floorDiv(gameTime, PARTICLE_PERIOD_TICKS) & 0x7fff);
        return new Snapshot(noiseSeconds, particleSeconds, particleEpoch);
    }

    record Snapshot(float noiseSeconds, float particleSeconds, int particleEpoch) {
    }
}
