// Stand-in of the Paper API: a scoreboard (objectives, teams, display slots). It also renders the
// sidebar as text; the server prints "[Name sidebar] title: line1 / line2" when that text changes.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import standin.Out;

public class Scoreboard {
    private static final Map<String, String> PRINTED = new ConcurrentHashMap<>();
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> slots = new EnumMap<>(DisplaySlot.class);

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective objective = new Objective(this, name, criteria, displayName);
        objectives.put(name, objective);
        return objective;
    }

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public Objective getObjective(DisplaySlot slot) {
        return slots.get(slot);
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    public Team getTeam(String name) {
        return teams.get(name);
    }

    public Collection<Team> getTeams() {
        return new ArrayList<>(teams.values());
    }

    public Team getEntryTeam(String entry) {
        for (Team t : teams.values()) if (t.hasEntry(entry)) return t;
        return null;
    }

    /** Removes the entry's scores from every objective. */
    public void resetScores(String entry) {
        for (Objective o : objectives.values()) o.scores().remove(entry);
    }

    DisplaySlot slotOf(Objective objective) {
        for (Map.Entry<DisplaySlot, Objective> e : slots.entrySet()) if (e.getValue() == objective) return e.getKey();
        return null;
    }

    void show(Objective objective, DisplaySlot slot) {
        slots.values().removeIf(o -> o == objective);
        if (slot != null) slots.put(slot, objective);
    }

    /** "title: line1 / line2" (plain text, highest score first), or null with no sidebar. */
    public String sidebarText() {
        Objective o = slots.get(DisplaySlot.SIDEBAR);
        if (o == null) return null;
        List<Score> shown = o.scores().values().stream().filter(Score::isScoreSet)
                .sorted(Comparator.comparingInt(Score::getScore).reversed().thenComparing(Score::getEntry))
                .collect(Collectors.toList());
        List<String> lines = new ArrayList<>();
        for (Score s : shown) {
            Team t = getEntryTeam(s.getEntry());
            String entry = s.getEntry().replaceAll("§.", "");
            lines.add(t == null ? entry : plain(t.prefix()) + entry + plain(t.suffix()));
        }
        return plain(o.displayName()) + ": " + String.join(" / ", lines);
    }

    /** Called by the server for each online player (e.g. at tick end): prints the sidebar if it changed. */
    public static void printSidebar(String playerName, Scoreboard board) {
        String text = board == null ? null : board.sidebarText();
        String before = PRINTED.get(playerName);
        if (Objects.equals(text, before)) return;
        if (text == null) {
            PRINTED.remove(playerName);
            Out.line("[" + playerName + " sidebar] (none)");
        } else {
            PRINTED.put(playerName, text);
            Out.line("[" + playerName + " sidebar] " + text);
        }
    }

    /** Forgets what was printed for a player (on quit), so a rejoin prints the sidebar again. */
    public static void forgetSidebar(String playerName) {
        PRINTED.remove(playerName);
    }

    private static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }
}
