/*
 * Starts ffmpeg as a one-client RTMP server on a free loopback port and holds its URL for tests.
 * The constructor returns only once the port is listening, and close kills the process.
 */
package com.lorvalio.sixshot.player;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Debian's ffmpeg in listen mode on a loopback port, serving 4 s of a 440 Hz tone and a white
 * 320x240 picture to one client.
 */
final class RtmpServer implements AutoCloseable {
	final String url;
	private final Process process;

	RtmpServer() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port. It is closed again at once, so ffmpeg
		// can bind it shortly after.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		url = "rtmp://127.0.0.1:" + port + "/live/test";
		// The -re flag sends in real time, and -t 4 ends the stream after 4 s; output and errors
		// are discarded.
		process = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "sine=frequency=440",
				"-f", "lavfi", "-i", "color=c=white:size=320x240:rate=15", "-t", "4", "-c:a", "aac", "-c:v", "flv1",
				"-f", "flv", "-listen", "1", url)
				.redirectOutput(new File("/dev/null")).redirectErrorStream(true).start();
		// Waits for the port to listen without connecting: the server takes a single client.
		String listening = String.format("0100007F:%04X 00000000:0000 0A", port);
		// /proc/net/tcp lists the loopback address and the port in hex with state 0A for
		// listening. Port 1935, for example, appears as 0100007F:078F. Read failures count as not
		// ready yet.
		Waits.until("the server's port", () -> {
			try {
				return new String(Files.readAllBytes(Paths.get("/proc/net/tcp"))).contains(listening);
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Override
	public void close() {
		// Kills ffmpeg whether or not a client is still connected.
		process.destroy();
	}
}
