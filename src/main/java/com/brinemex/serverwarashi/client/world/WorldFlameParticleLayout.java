package com.brinemex.serverwarashi.client.world;

/**
 * How a marker's animation phase reaches the shader. The shader splits the word by
 * ParticlePhaseBase (512): the remainder offsets every particle's cycle, the quotient (0..63) picks
 * the flame's shape variant.
 */
final class WorldFlameParticleLayout {
    static final int PHASE_BASE = 512;

    private WorldFlameParticleLayout() {
    }

    /**
     * The 15-bit phase as a float, exact (below 2^24).
     */
    static float phaseWord(int phase) {
        return phase & 0x7fff;
    }
}
