// Stand-in for the CCI video-call SDK's media statistics (object.StreamInfo).
package object;

public class StreamInfo {
	public static class VideoStreamInfo {
		private final String encoderSize, decoderSize;

		public VideoStreamInfo(String encoderSize, String decoderSize) {
			this.encoderSize = encoderSize;
			this.decoderSize = decoderSize;
		}

		public String getEncoderSize() {
			return encoderSize;
		}

		public String getDecoderSize() {
			return decoderSize;
		}
	}

	private final VideoStreamInfo video;

	public StreamInfo(VideoStreamInfo video) {
		this.video = video;
	}

	public VideoStreamInfo getVideoStreamInfo() {
		return video;
	}
}
