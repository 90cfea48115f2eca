/*
 * Encodes and decodes the loader-source section of a perf report. It is a counted list in which
 * each source has three strings, an optional position, an optional control block, an
 * omitted-region count and a counted list of chunk regions. Both directions check each count
 * against PerfReportLimits and charge strings and counts to the EntryBudget shared with
 * PerfReportCodec. read has to consume the fields in exactly the order write emits them.
 */
package com.brinemex.serverwarashi.common.network;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;
import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportLimits;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

final class PerfLoaderReportCodec {
	private PerfLoaderReportCodec() {
	}

	static void write(
			RegistryFriendlyByteBuf buffer,
			List<PerfReportData.LoaderSourceEntry> sources,
			PerfReportCodec.EntryBudget budget
	) {
		// Checks the count against MAX_LOADER_SOURCES and claims one entry per source before any
		// byte is written.
		PerfReportCodec.requireSize(sources.size(), PerfReportLimits.MAX_LOADER_SOURCES, "loader source");
		budget.claimEntries(sources.size());
		buffer.writeVarInt(sources.size());
		for (var source : sources) {
			PerfReportCodec.writeString(buffer, source.dimension(), budget);
			PerfReportCodec.writeString(buffer, source.sourceId(), budget);
			PerfReportCodec.writeString(buffer, source.loaderName(), budget);
			writePosition(buffer, source.position());
			// Control is written before the omitted-region count, although the LoaderSourceEntry
			// constructor takes control last; read follows the wire order.
			writeControl(buffer, source.control(), budget);
			buffer.writeVarInt(source.omittedRegions());
			writeRegions(buffer, source.regions(), budget);
		}
	}

	static List<PerfReportData.LoaderSourceEntry> read(
			RegistryFriendlyByteBuf buffer,
			PerfReportCodec.EntryBudget budget
	) {
		// The budget goes to readSize here, in place of the separate claimEntries call that write
		// makes.
		int size = PerfReportCodec.readSize(buffer, PerfReportLimits.MAX_LOADER_SOURCES, "loader source", budget);
		List<PerfReportData.LoaderSourceEntry> sources = new ArrayList<>(size);
		for (int index = 0; index < size; index++) {
			String dimension = PerfReportCodec.readString(buffer, budget);
			String sourceId = PerfReportCodec.readString(buffer, budget);
			String loaderName = PerfReportCodec.readString(buffer, budget);
			PerfReportData.LoaderPosition position = readPosition(buffer);
			PerfReportData.LoaderControl control = readControl(buffer, budget);
			// The regions are read inside the constructor call, after control and omittedRegions,
			// which matches the write order.
			int omittedRegions = buffer.readVarInt();
			sources.add(new PerfReportData.LoaderSourceEntry(
					dimension, sourceId, loaderName, position, omittedRegions, readRegions(buffer, budget), control
			));
		}
		// Returns an unmodifiable copy.
		return List.copyOf(sources);
	}

	private static void writeRegions(
			RegistryFriendlyByteBuf buffer,
			List<PerfReportData.LoaderRegion> regions,
			PerfReportCodec.EntryBudget budget
	) {
		PerfReportCodec.requireSize(regions.size(), PerfReportLimits.MAX_LOADER_REGIONS, "loader region");
		// Each region is charged both to the loader-region budget and as a general entry.
		budget.claimLoaderRegions(regions.size());
		budget.claimEntries(regions.size());
		buffer.writeVarInt(regions.size());
		regions.forEach(region -> {
			// Corner chunk coordinates are fixed four-byte ints, which suit negative values; width
			// and height are varints.
			buffer.writeInt(region.minChunkX());
			buffer.writeInt(region.minChunkZ());
			buffer.writeVarInt(region.width());
			buffer.writeVarInt(region.height());
		});
	}

	private static List<PerfReportData.LoaderRegion> readRegions(
			RegistryFriendlyByteBuf buffer,
			PerfReportCodec.EntryBudget budget
	) {
		int size = PerfReportCodec.readSize(buffer, PerfReportLimits.MAX_LOADER_REGIONS, "loader region", budget);
		// Only the loader-region claim is explicit here, while write also claims entries for the
		// same count.
		budget.claimLoaderRegions(size);
		List<PerfReportData.LoaderRegion> regions = new ArrayList<>(size);
		for (int index = 0; index < size; index++) {
			regions.add(new PerfReportData.LoaderRegion(
					buffer.readInt(), buffer.readInt(), buffer.readVarInt(), buffer.readVarInt()
			));
		}
		return List.copyOf(regions);
	}

	private static void writePosition(
			RegistryFriendlyByteBuf buffer,
			PerfReportData.LoaderPosition position
	) {
		// A presence flag comes first: false alone stands for null, and true is followed by x, y
		// and z.
		buffer.writeBoolean(position != null);
		if (position != null) {
			buffer.writeInt(position.x());
			buffer.writeInt(position.y());
			buffer.writeInt(position.z());
		}
	}

	private static PerfReportData.LoaderPosition readPosition(RegistryFriendlyByteBuf buffer) {
		return buffer.readBoolean()
				? new PerfReportData.LoaderPosition(buffer.readInt(), buffer.readInt(), buffer.readInt())
				: null;
	}

	private static void writeControl(
			RegistryFriendlyByteBuf buffer,
			PerfReportData.LoaderControl control,
			PerfReportCodec.EntryBudget budget
	) {
		buffer.writeBoolean(control != null);
		if (control == null) {
			return;
		}
		// The controller ID is sent in string form and parsed again on read.
		PerfReportCodec.writeString(buffer, control.controllerId().toString(), budget);
		BlockPos pos = control.ownerPos();
		buffer.writeInt(pos.getX());
		buffer.writeInt(pos.getY());
		buffer.writeInt(pos.getZ());
		buffer.writeBoolean(control.manuallyFrozen());
		buffer.writeBoolean(control.working());
	}

	private static PerfReportData.LoaderControl readControl(
			RegistryFriendlyByteBuf buffer,
			PerfReportCodec.EntryBudget budget
	) {
		if (!buffer.readBoolean()) {
			return null;
		}
		String rawController = PerfReportCodec.readString(buffer, budget);
		// tryParse returns null for a malformed ID, and that is turned into an exception so the
		// decode fails.
		ResourceLocation controllerId = ResourceLocation.tryParse(rawController);
		if (controllerId == null) {
			throw new IllegalArgumentException("Invalid loader controller ID: " + rawController);
		}
		// The ints are read left to right as x, y, z, and the two booleans that follow are
		// manuallyFrozen and then working, matching write.
		BlockPos ownerPos = new BlockPos(buffer.readInt(), buffer.readInt(), buffer.readInt());
		return new PerfReportData.LoaderControl(
				controllerId, ownerPos, buffer.readBoolean(), buffer.readBoolean()
		);
	}
}
