package cn.jalvelin.sponsor.model;

import java.util.List;

/**
 * 握手结果：服务器名、可用档位与建议轮询间隔（秒）。
 */
public record HandshakeResult(String name, List<Tier> tiers, int pollActive, int pollIdle) {
}
