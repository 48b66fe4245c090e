package com.elvovel.livingassistant.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's preferences as the companion sends them (payload type 1), parsed by Gson. Every part
 * and list starts empty, so a part the companion leaves out is never null.
 */
public class Preferences {
    public Voice voice = new Voice();
    public Welcome welcome = new Welcome();
    public Interactive interactive = new Interactive();
    public Introduction introduction = new Introduction();
    public Aside aside = new Aside();
    public Human human = new Human();
    public Answer answer = new Answer();
    /** 1 lets speech and human voice play at the same time; any other value makes them share one channel. */
    public int MultipleAudioChannel;

    public static class Voice {
        public String Name = "";
        public int Speed;
        public int Volume;
        public int Pitch;
    }

    public static class Welcome {
        public List<String> Greetings = new ArrayList<>();
    }

    public static class Interactive {
        public List<String> Like = new ArrayList<>();
        public List<String> Gift = new ArrayList<>();
    }

    public static class Introduction {
        public List<String> Voices = new ArrayList<>();
    }

    public static class Aside {
        public List<String> Messages = new ArrayList<>();
        public int CurrentTime;
        /** {min, max} seconds between two asides. */
        public int[] Interval = new int[2];
    }

    public static class Human {
        public List<String> Voices = new ArrayList<>();
        /** 0 picks a random clip, 1 plays them in order. */
        public int Mode;
        /** {min, max} seconds between two clips. */
        public int[] Interval = new int[2];
    }

    public static class Answer {
        /** Rule lines such as "[hi, hello]-> reply". */
        public List<String> Comments = new ArrayList<>();
    }
}
