/**
 * The actors standing in the world: the party and the scene's NPCs. Removal only marks an actor
 * (active 0); compactMembers then drops the marked ones and refreshMembers sorts the rest by y,
 * which is the draw order.
 */
public final class ActorList {
    public Actor2[] members;

    public final void addActor(Actor2 actor) {
        // Re-adding a removed actor marks it present again; adding one twice lists it twice.
        actor.active = 1;
        // null stands for no actors; each add copies into an array one longer.
        Actor2[] grown = new Actor2[members == null ? 1 : members.length + 1];
        if (members != null) System.arraycopy(members, 0, grown, 0, members.length);
        grown[grown.length - 1] = actor;
        members = grown;
    }

    public final void removeActor(Actor2 actor) {
        actor.active = 0;
    }

    public final void compactMembers() {
        int kept = 0;
        for (int i = 0; members != null && i < members.length; i++) {
            if (members[i].active == 1) kept++;
        }
        // With nothing kept, members goes back to null, not to an empty array.
        if (kept == 0) {
            members = null;
            return;
        }
        Actor2[] left = new Actor2[kept];
        kept = 0;
        for (int i = 0; i < members.length; i++) {
            if (members[i].active == 1) left[kept++] = members[i];
        }
        members = left;
    }

    public final void refreshMembers() {
        // Insertion sort by y: actors lower on the screen are drawn later, over the others.
        for (int i = 1; members != null && i < members.length; i++) {
            Actor2 a = members[i];
            int j = i - 1;
            // The strict > keeps actors of equal y in their earlier order.
            while (j >= 0 && members[j].y > a.y) {
                members[j + 1] = members[j];
                j--;
            }
            members[j + 1] = a;
        }
    }
}
