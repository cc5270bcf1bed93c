/*
 * Turns the server's welfare JSON into display-ready text for one page. The constructor rejects
 * data missing balances, placements or milestones. It then builds the wallet line and decides
 * readiness and the mini-program link. It fills offers from a fixed set of placement ids and
 * chests from at most three milestones. All fields are final or filled during construction, so an
 * instance is a snapshot; refreshing means building a new one.
 */
package com.valvavo.game;

import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.HttpUrl;

/** View model for the welfare page data. */
final class Welfare {
    record Offer(String reward, String availability) {}
    record Chest(int target, String reward, boolean reached, boolean claimed) {}

    final ArrayList<Offer> offers = new ArrayList<>();
    final ArrayList<Chest> chests = new ArrayList<>();
    final int today;
    final String wallet;
    final String link;
    final boolean ready;
    final boolean adFree;

    Welfare(JsonValue value) throws IOException {
        if (!value.has("balances") || !value.has("placements") || !value.has("milestones"))
            throw new IOException("福利信息未同步，请稍后刷新");
        // Currencies missing from balances show as 0 instead of failing.
        wallet = walletLabel(value.get("balances"));
        today = value.getInt("totalToday", 0);
        adFree = value.getBoolean("adFreeActive", false);
        // Offers show as paused unless ad-free or WeChat is ready.
        ready = adFree || value.getBoolean("wechatReady", false);
        // The link is validated only when offers are ready; otherwise it stays empty without being
        // checked.
        link = ready ? miniGameLink(value.getString("wechatUrl", "")) : "";
        for (JsonValue offer : value.get("placements")) {
            String placementId = offer.getString("id", "");
            // Placement ids outside these six are skipped, so new server offers stay hidden until
            // listed here.
            if (!placementId.equals("daily_gold_supply") && !placementId.equals("daily_diamond_supply")
                    && !placementId.equals("daily_coupon_welfare") && !placementId.equals("daily_fragment_box")
                    && !placementId.equals("hero_trial_unlock") && !placementId.equals("match_double_reward")) continue;
            boolean battleOnly = placementId.equals("match_double_reward");
            int remaining = offer.getInt("remainingToday", 0);
            // The first matching condition wins. For example, when ready with remainingToday 2, no
            // pause, cooldown 0, canWatch true and dailyLimit 5, the result is "剩 2 / 5 次".
            // dailyLimit has no default and must be present only for that last case.
            String availability = !ready || offer.getBoolean("paused", false) ? "暂停开放"
                    : remaining <= 0 ? "今日已领完"
                    : battleOnly && value.getString("matchId", "").isEmpty() ? "暂无对局"
                    : offer.getInt("cooldownRemainingSec", 0) > 0 ? "冷却中"
                    : !offer.getBoolean("canWatch", false) ? "暂不可领"
                    : "剩 " + remaining + " / " + offer.getInt("dailyLimit") + " 次";
            // The post-match offer gets a prefix so it reads differently from the daily ones.
            offers.add(new Offer((battleOnly ? "战后 " : "") + rewards(offer), availability));
        }
        for (JsonValue milestone : value.get("milestones")) {
            // Only the first three milestones are shown, in the order the server sends them.
            if (chests.size() == 3) break;
            // target has no default, so a milestone without it throws.
            chests.add(new Chest(milestone.getInt("target"), rewards(milestone),
                    milestone.getBoolean("reached", false), milestone.getBoolean("claimed", false)));
        }
    }

    static String walletLabel(JsonValue value) {
        return "灵石  " + value.getLong("spirit_stone", 0L) + "       灵玉  " + value.getLong("jade", 0L) +
                "       点券  " + value.getLong("coupon", 0L);
    }

    private static String rewards(JsonValue value) {
        StringBuilder text = new StringBuilder();
        for (JsonValue reward : value.get("rewards")) {
            // Uses currency when present, then id, then empty, which falls to the generic label.
            String type = reward.getString("currency", reward.getString("id", ""));
            String name = switch (type) {
                case "spirit_stone" -> "灵石";
                case "jade" -> "灵玉";
                case "coupon" -> "点券";
                case "hero_fragment" -> "英雄碎片";
                case "skin_fragment" -> "皮肤碎片";
                case "gold_double", "double_stone_card" -> "双倍灵石卡";
                case "exp_double" -> "双倍经验卡";
                case "hero_trial_pk_jianxian" -> "玄霄体验卡";
                case "hero_trial_pk_daomei" -> "青岚体验卡";
                default -> "道具";
            };
            // The separator goes only between rewards, so a single reward has none and an empty
            // list yields "".
            if (text.length() > 0) text.append("  +  ");
            // amount has no default and must be present on every reward.
            text.append(name).append(" × ").append(reward.getInt("amount"));
        }
        return text.toString();
    }

    /** Returns the link only if it is an https WeChat mini-program link with a path; otherwise empty. */
    static String miniGameLink(String raw) {
        // First check, on the raw text: https, either of the two allowed hosts in any case, and a
        // path whose first char is not a slash, query, fragment, whitespace or backslash, with no
        // whitespace or backslash after it.
        if (raw == null || !raw.matches("(?i)https://(?:wxaurl[.]cn|wxa[.]qq[.]com)/[^/?#\\s\\\\][^\\s\\\\]*"))
            return "";
        HttpUrl url = HttpUrl.parse(raw);
        // Second check, on the parsed URL: exact lowercase host, port 443, no user info, and a
        // path that is more than slashes. The normalised form that HttpUrl produces is returned.
        return url != null && url.isHttps() && url.port() == 443 && url.username().isEmpty()
                && url.password().isEmpty() && (url.host().equals("wxaurl.cn") || url.host().equals("wxa.qq.com"))
                && !url.encodedPath().replace("/", "").isEmpty() ? url.toString() : "";
    }
}
