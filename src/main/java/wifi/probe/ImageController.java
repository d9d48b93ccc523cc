/*
 * Routes probe session traffic. applyState takes a state map and, in order, applies imaging
 * parameters from "state", stores "frame_param" in frameParams, then hands "raw" bytes to sendRaw
 * along with the stored parameters. sendRaw uses the frame's "tag" to pick a preset through
 * getSettingsAt, and that preset's pipeline processes the bytes with this controller. Node lookups
 * go through nodeTree and default to the channel from getChannel, which prefers the single allowed
 * index of the image-unit checker node. Decoded frames reach listener as maps keyed "raw_image"
 * and, optionally, "raw_data".
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Frame;

public class ImageController extends ScanSession
{
	/**
	 * Holds the last frame parameters from applyState and keeps them across calls, so a "raw"
	 * entry without its own "frame_param" reuses earlier ones; sendRaw does nothing while this is
	 * still null.
	 */
	public Map<String,Object> frameParams;

	public ImageController(Transport transport)
	{
		super(transport);
	}

	/**
	 * Nothing is sent when frame or listener is null; a null data array is still stored under
	 * "raw_data", since HashMap accepts null values.
	 */
	public void sendRawFrame(Frame frame, byte[] data)
	{
		if (frame != null && listener != null) {
			Map<String, Object> data1 = new HashMap<>();
			data1.put("raw_image", frame);
			data1.put("raw_data", data);
			listener.onData(data1);
		}
	}

	public void sendRawImage(Frame frame)
	{
		if (frame != null && listener != null) {
			Map<String, Object> data1 = new HashMap<>();
			data1.put("raw_image", frame);
			listener.onData(data1);
		}
	}

	@Override
	public byte[] loadBytes(String name)
	{
		ProbePreset item = getActiveSettings();
		// Name resolution is delegated to the mapper of the active preset's pipeline; the cast
		// throws ClassCastException if that pipeline is not a RawDataProcessor2.
		return ((RawDataProcessor2) item.pipeline).mapper.resolveName(this, name);
	}

	@Override
	public void applyState(Map<String, Object> state) {
		// Order matters: parameters are applied and frame_param is stored before raw data is sent,
		// so one map carrying all three keys processes its raw bytes with its own frame
		// parameters.
		if (state.containsKey("state")) {
			@SuppressWarnings("unchecked")
			Map<String,Object> value = (Map<String, Object>) state.get("state");
			if (value != null) {
				applyParams(value);
			}
		}

		if (state.containsKey("frame_param")) {
			@SuppressWarnings("unchecked")
			Map<String,Object> value = (Map<String, Object>) state.get("frame_param");
			if (value != null) {
				frameParams = value;
			}
		}

		if (state.containsKey("raw")) {
			byte[] raw = (byte[]) state.get("raw");
			if (raw != null) {
				sendRaw(raw, frameParams);
			}
		}
	}

	@Override
	public ConfigNode lookupNode(String key)
	{
		return lookupNodeAt(key, getChannel());
	}

	@Override
	public ConfigNode lookupNodeAt(String key, int which)
	{
		// Returns null instead of throwing while nodeTree is not set.
		return (nodeTree != null) ? nodeTree.getNodeAt(key, which) : null;
	}

	@Override
	public int getChannel()
	{
		// With exactly one allowed index, say [2], the result is 2 whatever the channel field
		// holds; with none or several allowed indexes, the stored channel is returned.
		ImageUnitSet plex = (ImageUnitSet)
				nodeTree.getNode(ConfigNode.ParamKey.IMAGEUNITCHECKER.toString());

		if (plex.getAllowedIndexes().size() == 1) {
			return (Integer) plex.getAllowedIndexes().get(0);
		}
		else {
			return channel;
		}
	}

	@Override
	public String[] getNodeKeys() {
		// Keys of every node this controller exposes, grouped as base, wifi, image feature, color
		// and power parameters; a new array is built on each call.
		return new String[] {
				ConfigNode.ParamKey.BASE.toString(),
				ConfigNode.ParamKey.LIVE.toString(),
				ConfigNode.ParamKey.BUILD_IN_PA.toString(),
				ConfigNode.ParamKey.MODE.toString(),
				ConfigNode.ParamKey.ZOOM.toString(),
				ConfigNode.ParamKey.GAIN.toString(),
				ConfigNode.ParamKey.GRAY_MAP.toString(),
				ConfigNode.ParamKey.IMAGEUNITCHECKER.toString(),

				ConfigNode.ProbeWifiKey.WIFI_CHANNEL.toString(),
				ConfigNode.ProbeWifiKey.PROBE_SN.toString(),

				ConfigNode.ImageFeature.IMAGE_ENHANCE.toString(),
				ConfigNode.ImageFeature.DYNAMIC_RANGE.toString(),
				ConfigNode.ImageFeature.HARMONIC.toString(),
				ConfigNode.ImageFeature.FOCUS.toString(),
				ConfigNode.ImageFeature.COMPOUND.toString(),
				ConfigNode.ImageFeature.VGAIN.toString(),
				ConfigNode.ImageFeature.BIOPSY_ENHANCE.toString(),

            	ConfigNode.ColorParam.COLOR_POWER_GAIN.toString(),
				ConfigNode.ColorParam.COLOR_POWER_FOCUS.toString(),
				ConfigNode.ColorParam.COLOR_POWER_PRF.toString(),
				ConfigNode.ColorParam.COLOR_POWER_WF.toString(),
            	ConfigNode.ColorParam.COLOR_POWER_QUADRANGLE.toString(),

            	ConfigNode.PowerParam.PW_VOLUME.toString(),
				ConfigNode.PowerParam.PW_STEER.toString(),
				ConfigNode.PowerParam.PW_GAIN.toString(),
				ConfigNode.PowerParam.PW_PRF.toString(),
				ConfigNode.PowerParam.PW_DYNAMIC_RANGE.toString(),
				ConfigNode.PowerParam.PW_FOCUS.toString(),
		};
	}

	@Override
	public ProbePreset getSettingsAt(int tag)
	{
		if (tag < getProbe().getChannelCount()) {
			ProbeChannel item = getProbe().getChannel(tag);
			LabelHolder preset;
			Settings2.BuildInPaOption opt;
			// The built-in preset applies only when the channel has several presets and built-in PA is connected
			if (item.getKeys().size() > 1
					&& (opt = (Settings2.BuildInPaOption) lookupNodeAt(ConfigNode.ParamKey.BUILD_IN_PA.toString(), tag)) != null
					&& opt.isConnected()) {
				preset = item.getPrimary();
			}
			else {
				// Otherwise the secondary preset is used: for example, when the channel has only
				// one key, or when the BUILD_IN_PA node is missing or not connected.
				preset = item.getSecondary();
			}
			return (ProbePreset) preset;
		}
		else {
			return getActiveSettings();
		}
	}

	@Override
	public void sendRaw(byte[] data, Map<String,Object> items)
	{
		if (data != null && items != null) {
			try {
				// items must hold an Integer under "tag"; a missing tag, a failed preset lookup or
				// any exception from the pipeline lands in the catch below, and the data is
				// dropped.
				int tag = (Integer) items.get("tag");
				ProbePreset preset = getSettingsAt(tag);
				preset.pipeline.process(data, items, this);
			}
			catch (Exception e) {

			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void applyParams(Map<String,Object> params)
	{
		// params must carry a Boolean "live" and a List "iu_list"; if "live" is absent, unboxing
		// null throws here.
		boolean live = (Boolean) params.get("live");
		Settings2.LiveOption op = (Settings2.LiveOption) nodeTree.getNode(ConfigNode.ParamKey.LIVE.toString());
		if (op != null) {
			op.setFrozenValue(live);
		}

		String[] keys = new String[] {
				ConfigNode.ParamKey.ZOOM.toString(),
				ConfigNode.ParamKey.GAIN.toString(),
		};

		List<Map<String,Object>> iuList = (List<Map<String, Object>>) params.get("iu_list");
		// The first pass collects the tags of units whose "checked" is above zero; for example,
		// entries (tag 0, checked 1) and (tag 1, checked 0) yield [0].
		List<Integer> checkedList = new ArrayList<>();

		for (int i = 0; i < iuList.size(); ++i) {
			Map<String,Object> item = iuList.get(i);
			int tag = (int)item.get("tag");
			int checked = (int)item.get("checked");

			if (checked > 0) {
				checkedList.add(tag);
			}
		}

		List<Integer> useList = new ArrayList<>();

		// The second pass writes each unit's zoom and gain into the nodes found under that unit's
		// tag; ZOOM or GAIN nodes that are missing are skipped.
		for (int i = 0; i < iuList.size(); ++i) {
			Map<String,Object> item = iuList.get(i);

			int tag = (int)item.get("tag");
			useList.add(tag);

			Map<String,ConfigNode> nodes = getUnitsByKeys(keys, tag);

			int zoom = (int)item.get("zoom");
			Settings2.ZoomOption z = (Settings2.ZoomOption) nodes.get(ConfigNode.ParamKey.ZOOM.toString());
			if (z != null) {
				z.setZoom(zoom);
			}

			int gain = (int)item.get("gain");
			Settings2.IntOption g = (Settings2.IntOption) nodes.get(ConfigNode.ParamKey.GAIN.toString());
			if (g != null) {
				g.setValue(gain);
			}

			// When an entry carries a non-null notice map, the listener receives the whole params
			// map, not the notice, once for each such entry.
			if (item.containsKey("notice")) {
				Map<String, Object> notice = (Map<String, Object>) item.get("notice");
				if (notice != null && listener != null) {
					listener.onData(params);
				}
			}
		}

		ImageUnitSet checker = (ImageUnitSet)
				nodeTree.getNode(ConfigNode.ParamKey.IMAGEUNITCHECKER.toString());

		// Active indexes are replaced only when at least one unit was checked, so a list with
		// every unit unchecked leaves the current selection as it was.
		if (!checkedList.isEmpty() && checker != null) {
			CheckableUnits check = checker.asChecker();
			if (check != null) {
				check.updateActiveIndexes(checkedList);
			}
		}
	}

	public Map<String,ConfigNode> getUnitsByKeys(String[] keys, int tag)
	{
		// Returns the nodes for the given keys at one unit tag; applyParams reads ZOOM and GAIN
		// from the result and tolerates entries that are absent.
		return nodeTree.getNodeValues(keys, tag);
	}
}
