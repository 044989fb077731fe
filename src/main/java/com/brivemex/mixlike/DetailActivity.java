/*
 * Builds the detail screen for one mixtape, looked up by the "id" extra in the locally stored
 * list. It wires buttons for like, dislike, subscribe, hype, play, preview, download and sharing,
 * and gates playback behind membership locks. Remote data arrives through asynchronous callbacks:
 * shared like state, hype count, audio play counts and a video catalog. Each callback updates
 * fields or the mixtape and then calls refresh(), which repaints every label and colour from that
 * state. Local changes to the mixtape are saved by writing the whole loaded list back to
 * MixtapeStore.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class DetailActivity extends Activity {

    /**
     * The mixtape being shown. It is always an element of list, so saving list also saves changes
     * made to it.
     */
    private Mixtape m;
    /**
     * The full stored list. Every handler writes it back whole after changing m, because the store
     * is saved as a list and not one entry at a time.
     */
    private List<Mixtape> list;
    private TextView countsView;
    private Button likeBtn, dislikeBtn, subBtn, playBtn, previewBtn, downloadBtn;
    private TextView subNote;
    private Button hypeBtn; private TextView hypeNote;
    private Button watchBtn;
    /**
     * watchMixId stays -1 until the video catalog yields a title match. The watch button's click
     * handler ignores any value of 0 or below, so taps before a match do nothing.
     */
    private int watchMixId = -1; private String watchCoverUrl;
    /**
     * -1 means the remote value has not arrived. refresh() then falls back to m.likes for likes
     * and leaves the hype segment out.
     */
    private int hypeCount = -1, likeCount = -1;
    /**
     * Only meaningful once likeCount >= 0. It decides whether a like tap calls unlike or like, and
     * whether a dislike must first retract a shared like.
     */
    private boolean likedShared = false;
    private CommentSection commentSection;
    /**
     * Stays null if attaching the background throws. Lifecycle methods check for null before using
     * it.
     */
    private StarfieldView universe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Attach the starfield background in its own guard so it can never take
        // down the detail screen being opened.
        try { universe = StarfieldView.attach(this); } catch (Throwable t) { /* plain background remains */ }

        Button back = findViewById(R.id.detail_back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // If the id is missing or matches no stored mixtape, m is null and the activity closes
        // before any view that depends on m is filled in.
        String id = getIntent().getStringExtra("id");
        list = MixtapeStore.load(this);
        m = MixtapeStore.find(list, id);
        if (m == null) { finish(); return; }

        // Cover
        TextView avatar = findViewById(R.id.detail_avatar);
        avatar.setText(m.initials());
        ImageView artwork = findViewById(R.id.detail_artwork);
        // When no artwork bitmap is available, the initials avatar stays visible and the artwork
        // view keeps its layout visibility.
        Bitmap art = ArtworkStore.loadArtwork(this, m, 720);
        if (art != null) {
            artwork.setImageBitmap(art);
            artwork.setVisibility(View.VISIBLE);
            avatar.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.detail_title)).setText(m.title);
        ((TextView) findViewById(R.id.detail_dj)).setText(m.dj);
        ((TextView) findViewById(R.id.detail_link)).setText(m.link);
        countsView = findViewById(R.id.detail_counts);

        likeBtn      = findViewById(R.id.like_button);
        dislikeBtn   = findViewById(R.id.dislike_button);
        subBtn       = findViewById(R.id.sub_button);
        subNote      = findViewById(R.id.sub_note);

        hypeBtn  = findViewById(R.id.hype_button);
        hypeNote = findViewById(R.id.hype_note);
        hypeBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onHypeTapped(); } });


        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onLikeTapped(); }
        });
        dislikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { vote("dislike"); }
        });

        // Subscribing only flips a local flag and persists it; no remote call is made here.
        subBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                m.subscribed = !m.subscribed;
                MixtapeStore.save(DetailActivity.this, list);
                refresh();
            }
        });

        // Audio play counts are fetched asynchronously; repaint when they arrive.
        VideoMixes.fetchAudioCountsAsync(new Runnable() {
            @Override public void run() {
                runOnUiThread(new Runnable() {
                    @Override public void run() { try { refresh(); } catch (Throwable t) { /* never fail open */ } }
                });
            }
        });

        // Preview section
        previewBtn = findViewById(R.id.preview_button);
        // Preview opens the player without a lock check. refresh() shows this button only for
        // locked mixes that are previewable.
        previewBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(DetailActivity.this, PlayerActivity.class);
                intent.putExtra("id", m.id);
                intent.putExtra("preview", true);
                startActivity(intent);
            }
        });

        // Play the full mix in the app player
        playBtn = findViewById(R.id.play_button);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A locked mix shows the lock message and opens the subscribe screen instead of
                // the player.
                if (isLocked()) { openLocked(); return; }
                Intent intent = new Intent(DetailActivity.this, PlayerActivity.class);
                intent.putExtra("id", m.id);
                startActivity(intent);
            }
        });

        // Open the link in an external app
        final Button openBtn = findViewById(R.id.open_button);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isLocked()) { openLocked(); return; }
                // Open the link externally, or fall back to playing it right here.
                if (!ExternalLink.open(DetailActivity.this, m.link)) openInPlayer();
            }
        });

        // Open in the YouTube app
        final Button youtubeBtn = findViewById(R.id.youtube_button);
        youtubeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openInYouTube(); }
        });

        // Mixes with in-app audio stream straight in the app — hide the external-app
        // buttons for them.
        if (m.hasBundledAudio() || m.hasRemoteAudio()) {
            openBtn.setVisibility(View.GONE);
            youtubeBtn.setVisibility(View.GONE);
        }

        // Share this mixtape
        Button shareBtn = findViewById(R.id.share_button);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { ShareHelper.shareMixtape(DetailActivity.this, m); }
        });

        // Extra Drops replace the plain Share button with a drop-specific share.
        Button shareDropBtn = findViewById(R.id.share_drop_button);
        if (m.extraDrop) {
            shareDropBtn.setVisibility(View.VISIBLE);
            shareBtn.setVisibility(View.GONE);
            shareDropBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { ShareHelper.shareDrop(DetailActivity.this, m); }
            });
        }

        // Offline download
        downloadBtn = findViewById(R.id.download_button);
        // The runnable lets OfflineDownloads trigger a repaint, so the download label can change
        // after the tap.
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                OfflineDownloads.onDownloadTapped(DetailActivity.this, m, new Runnable() {
                    @Override public void run() { refresh(); }
                });
            }
        });

        // "Watch the video" — only for mixes that have a matching video. We match by
        // title against the channel catalog (fetched best-effort below).
        watchBtn = findViewById(R.id.watch_video_button);
        // A null check, so a layout without this button skips the whole watch-video setup.
        if (watchBtn != null) {
            watchBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (watchMixId <= 0) return;
                    if (isLocked()) { openLocked(); return; }
                    Intent intent = new Intent(DetailActivity.this, VideoPlayerActivity.class);
                    intent.putExtra("mix_id", watchMixId);
                    intent.putExtra("title", m.title);
                    if (watchCoverUrl != null) intent.putExtra("cover_url", watchCoverUrl);
                    intent.putExtra("mode", "watch");
                    startActivity(intent);
                }
            });
            // Best-effort: populate the channel catalog, then match this mix by title. Any
            // failure leaves the button as it is — never affects the screen.
            try {
                VideoMixes.fetchVideoCatalogAsync(new Runnable() {
                    @Override public void run() {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                try {
                                    // The lookup by title runs only after the catalog fetch
                                    // completes. If nothing matches, watchMixId stays -1 and the
                                    // button keeps its layout visibility.
                                    VideoMixes.VideoMix vm = VideoMixes.videoForTitle(m.title);
                                    if (vm != null && watchBtn != null) {
                                        watchMixId = vm.id;
                                        watchCoverUrl = vm.coverUrl;
                                        watchBtn.setVisibility(View.VISIBLE);
                                    }
                                } catch (Throwable t) { /* never fail open */ }
                            }
                        });
                    }
                });
            } catch (Throwable t) { /* keep hidden */ }
        }

        // Comments. Guarded so a failure can't fail the open.
        try {
            // Held in a field so that permission results, activity results and release calls can
            // be forwarded to it later.
            commentSection = new CommentSection(this, m.id,
                    findViewById(R.id.comments_section), 0, true);
        } catch (Throwable t) { /* keep the screen up */ }

        // The hype count.
        try {
            // A negative count is treated as a failed fetch, and the unknown -1 is kept.
            Hypes.fetchCount(m.id, new Hypes.CountCallback() {
                @Override public void onCount(int count) {
                    if (count >= 0) { hypeCount = count; refresh(); }
                }
            });
        } catch (Throwable t) { /* keep the screen up */ }

        // Shared like state: the live count plus whether this user liked it.
        try {
            // The shared count replaces m.likes and is saved, so the stored list mirrors the last
            // known remote count.
            Likes.fetchState(this, m.id, new Likes.StateCallback() {
                @Override public void onState(int likes, boolean liked, String myKey) {
                    if (likes < 0) return;
                    likeCount = likes;
                    likedShared = liked;
                    m.likes = likes;
                    // Reconcile local vote state to the shared truth; a shared like undoes an old
                    // local dislike.
                    if (liked && "dislike".equals(m.myVote)) m.dislikes = Math.max(0, m.dislikes - 1);
                    if (liked) m.myVote = "like";
                    else if ("like".equals(m.myVote)) m.myVote = "none";
                    MixtapeStore.save(DetailActivity.this, list);
                    refresh();
                }
            });
        } catch (Throwable t) { /* keep the screen up */ }

        // The first paint uses fallback values (stored likes, no hype segment). The callbacks
        // above repaint as their data arrives.
        refresh();

        // More mixtapes row.
        try {
            BrandNew.loadInto(this,
                    findViewById(R.id.detail_more_row),
                    findViewById(R.id.detail_more_header),
                    findViewById(R.id.detail_more_scroll),
                    list, m);
        } catch (Throwable t) { /* keep the screen up */ }
    }

    // The OS permission dialog invokes the Activity's own callback — forward it
    // to CommentSection.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded after super, inside a guard, so a comment-section failure cannot escape the
        // callback.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try { if (commentSection != null) commentSection.onRequestPermissionsResult(requestCode, permissions, grantResults); } catch (Throwable t) { /* never fail open */ }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forward to CommentSection.
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super and guarded, the same way as the permission result above.
        try { if (commentSection != null) commentSection.onActivityResult(requestCode, resultCode, data); } catch (Throwable t) { /* never fail open */ }
    }

    /**
     * The comment section is released on every pause and again in onDestroy, so release() must
     * tolerate repeated calls.
     */
    @Override protected void onPause() {
        // Release the comment section before super.
        try { if (commentSection != null) commentSection.release(); } catch (Throwable t) { /* best-effort */ }
        super.onPause();
        // The background is told the host is hidden while paused; onResume turns it back on.
        try { if (universe != null) universe.setHostVisible(false); } catch (Throwable t) { }
    }

    @Override protected void onDestroy() {
        try { if (commentSection != null) commentSection.release(); } catch (Throwable t) { /* best-effort */ }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try { if (universe != null) universe.setHostVisible(true); } catch (Throwable t) { }
    }

    /**
     * Hyping needs an active membership and a current "like" vote; otherwise the tap is ignored.
     * The button is disabled until the remote call reports back, which blocks double taps.
     */
    private void onHypeTapped() {
        if (!Unlimited.isActive(this) || !"like".equals(m.myVote)) return;
        hypeBtn.setEnabled(false);
        // Tapping an already hyped mix takes the hype back instead of adding one. The weekly limit
        // is not checked on this path.
        if (Hypes.hasHyped(this, m.id)) {
            Hypes.unhype(this, m.id, new Rtdb.DoneCallback() {
                @Override public void onDone(boolean ok) {
                    try {
                        hypeBtn.setEnabled(true);
                        if (ok) {
                            if (hypeCount > 0) hypeCount--;
                            Toast.makeText(DetailActivity.this, "Hype taken back.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DetailActivity.this, "Could not take the hype back — check your connection.", Toast.LENGTH_SHORT).show();
                        }
                        refresh();
                    } catch (Throwable t) { /* never fail open */ }
                }
            });
            return;
        }
        // When the weekly quota is used up, the button is re-enabled straight away because no
        // remote call is made.
        if (Hypes.remainingThisWeek(this) <= 0) {
            hypeBtn.setEnabled(true);
            Toast.makeText(this, "That's your 3 hypes for this week — more on Monday.", Toast.LENGTH_SHORT).show();
            refresh();
            return;
        }
        Hypes.hype(this, m.id, new Rtdb.DoneCallback() {
            @Override public void onDone(boolean ok) {
                try {
                    hypeBtn.setEnabled(true);
                    if (ok) {
                        // Optimistic bump of the known count.
                        if (hypeCount >= 0) hypeCount++;
                        Toast.makeText(DetailActivity.this, "🔥 Hyped! This mix is on the board for Mix of the Week.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DetailActivity.this, "Could not hype — check your connection and try again.", Toast.LENGTH_SHORT).show();
                    }
                    refresh();
                } catch (Throwable t) { /* never fail open */ }
            }
        });
    }

    /**
     * Any single matching rule locks the mix. Premium-only needs premium; the early-access rule
     * comes next; subscriber-only mixes and extra drops need any access. With m null, nothing is
     * locked.
     */
    private boolean isLocked() {
        if (m == null) return false;
        if (m.premiumOnly && !Unlimited.hasPremium(this)) return true;
        if (EarlyAccess.isEarlyLocked(this, m)) return true;
        if (m.subscriberOnly && !Unlimited.hasAccess(this)) return true;
        if (m.extraDrop && !Unlimited.hasAccess(this)) return true;
        return false;
    }

    /**
     * Chooses the message by precedence: premium, then early access, then drop, then the generic
     * members message. For example, an extra drop that is not premium-only and not early-locked,
     * seen by a user without access, gets the drop message and a tier extra of 1.
     */
    private void openLocked() {
        boolean premiumLock = m != null && m.premiumOnly && !Unlimited.hasPremium(this);
        boolean earlyLock   = m != null && EarlyAccess.isEarlyLocked(this, m);
        boolean dropLock    = m != null && m.extraDrop && !m.premiumOnly && !Unlimited.hasAccess(this);
        Toast.makeText(this,
                premiumLock ? "This is an Extra Drop — Premium only. Upgrade to play it."
                : earlyLock ? "Early access — opens for Basic · " + EarlyAccess.opensLabel(m)
                : dropLock ? "Join to play this drop — any membership works."
                : "This mix is for members — subscribe to play it.",
                Toast.LENGTH_LONG).show();
        Intent i = new Intent(this, SubscribeActivity.class);
        // Premium and early locks deep-link to Premium; the rest open at Basic.
        i.putExtra("tier", (premiumLock || earlyLock) ? 2 : 1);
        i.putExtra("term", 1);
        startActivity(i);
    }

    /**
     * Same path as the open button: lock check first, then the external link, with the in-app
     * player as the fallback when the link cannot be opened.
     */
    private void openInYouTube() {
        if (isLocked()) { openLocked(); return; }
        if (!ExternalLink.open(this, m.link)) openInPlayer();
    }

    /**
     * The fallback opens the full player (no preview extra), so it is only reached after a lock
     * check has passed.
     */
    private void openInPlayer() {
        Toast.makeText(this, "Playing it here in the app instead", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("id", m.id);
        startActivity(intent);
    }

    /**
     * Toggles the shared like state. The callback adopts the server's liked flag and count instead
     * of guessing, and only a successful result changes local state and saves it.
     */
    private void onLikeTapped() {
        likeBtn.setEnabled(false);
        Likes.ToggleCallback cb = new Likes.ToggleCallback() {
            @Override public void onDone(boolean ok, boolean liked, int likes) {
                try {
                    likeBtn.setEnabled(true);
                    if (ok) {
                        likedShared = liked;
                        // A negative likes value from the callback leaves the last known count in
                        // place.
                        if (likes >= 0) { likeCount = likes; m.likes = likes; }
                        if (liked) {
                            // Shared like wins; undo any old local dislike.
                            if ("dislike".equals(m.myVote)) m.dislikes = Math.max(0, m.dislikes - 1);
                            m.myVote = "like";
                        } else if ("like".equals(m.myVote)) {
                            m.myVote = "none";
                        }
                        MixtapeStore.save(DetailActivity.this, list);
                    } else {
                        Toast.makeText(DetailActivity.this, "Could not save your like — check your connection and try again.", Toast.LENGTH_SHORT).show();
                    }
                    refresh();
                } catch (Throwable t) { /* never fail open */ }
            }
        };
        // The choice between like and unlike follows the shared flag, not m.myVote, because myVote
        // can be out of date until the shared state loads.
        if (likedShared) Likes.unlike(this, m.id, cb);
        else Likes.like(this, m.id, cb);
    }

    /**
     * Any kind other than "dislike" is handled as a like toggle. A second dislike tap undoes the
     * dislike locally without a remote call.
     */
    private void vote(String kind) {
        if (!"dislike".equals(kind)) { onLikeTapped(); return; }
        if ("dislike".equals(m.myVote)) {
            // Tap again to undo the dislike.
            m.dislikes = Math.max(0, m.dislikes - 1);
            m.myVote = "none";
            MixtapeStore.save(this, list);
            refresh();
            return;
        }
        // Dislike supersedes a shared like — retract it there too.
        if (likedShared) {
            Likes.unlike(this, m.id, new Likes.ToggleCallback() {
                @Override public void onDone(boolean ok, boolean liked, int likes) {
                    if (ok) {
                        likedShared = false;
                        if (likes >= 0) { likeCount = likes; m.likes = likes; }
                        if ("like".equals(m.myVote)) m.myVote = "none";
                    }
                    // The dislike applies only once the shared like is retracted.
                    if (ok) applyDislike();
                    else Toast.makeText(DetailActivity.this, "Could not save your vote — check your connection and try again.", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        applyDislike();
    }

    /**
     * Applies a dislike locally. Any remaining local like is removed first, with the count clamped
     * at zero, so the mix ends with exactly one vote of "dislike", and the list is saved.
     */
    private void applyDislike() {
        if ("like".equals(m.myVote)) {
            m.likes = Math.max(0, m.likes - 1);
            m.myVote = "none";
        }
        m.dislikes++;
        m.myVote = "dislike";
        MixtapeStore.save(this, list);
        refresh();
    }

    /**
     * Repaints the whole screen from the fields and m. Every callback and handler calls it, so it
     * must cope with any mix of known and unknown remote values.
     */
    private void refresh() {
        StringBuilder sb = new StringBuilder();
        sb.append("\uD83D\uDC4D ").append(likeCount >= 0 ? likeCount : m.likes).append(" likes")
          .append("    \uD83D\uDC4E ").append(m.dislikes).append(" dislikes");
        if (hypeCount >= 0) sb.append("    \uD83D\uDD25 ").append(hypeCount).append(" hypes");
        // Play count: the mix's own count when present, else the fetched count for its
        // title. Hidden entirely when unknown.
        Long playCount = (m.playCount >= 0) ? Long.valueOf(m.playCount)
                                           : VideoMixes.audioCountForTitle(m.title);
        if (playCount != null) sb.append("    \u25B6 ")
                .append(VideoMixes.formatCount(playCount))
                .append(playCount.longValue() == 1L ? " play" : " plays");
        countsView.setText(sb.toString());

        // HYPE is a member perk — the button only shows for a member who liked the mix.
        // Other members see a note explaining how to hype.
        try {
            // Three states: a member who liked the mix sees the button and a note; other members
            // see only a note telling them to like first; non-members see neither.
            boolean active = Unlimited.isActive(this);
            boolean member = active && "like".equals(m.myVote);
            if (member) {
                hypeBtn.setVisibility(View.VISIBLE);
                hypeNote.setVisibility(View.VISIBLE);
                if (Hypes.hasHyped(this, m.id)) {
                    hypeBtn.setText("\uD83D\uDD25 Hyped! Tap to take it back");
                    hypeNote.setText("Your hype counts toward Mix of the Week.");
                } else {
                    hypeBtn.setText("\uD83D\uDD25 HYPE this mix");
                    int left = Hypes.remainingThisWeek(this);
                    hypeNote.setText(left > 0
                            ? "3 free hypes a week — " + left + " left this week."
                            : "That's your 3 hypes for this week — more on Monday.");
                }
            } else if (active) {
                hypeBtn.setVisibility(View.GONE);
                hypeNote.setVisibility(View.VISIBLE);
                hypeNote.setText("Like this mix to hype it — members get 3 free hypes a week.");
            } else {
                hypeBtn.setVisibility(View.GONE);
                hypeNote.setVisibility(View.GONE);
            }
        } catch (Throwable t) { /* never fail open */ }

        // Once the shared state has loaded, it decides the highlight; before that, the stored vote
        // decides it.
        boolean likedNow = (likeCount >= 0) ? likedShared : "like".equals(m.myVote);
        if (likedNow) {
            likeBtn.setBackgroundColor(Color.parseColor("#D4AF37"));
            likeBtn.setTextColor(Color.parseColor("#0D0409"));
        } else {
            likeBtn.setBackgroundColor(Color.parseColor("#5B1039"));
            likeBtn.setTextColor(Color.parseColor("#FFFFFF"));
        }
        if ("dislike".equals(m.myVote)) {
            dislikeBtn.setBackgroundColor(Color.parseColor("#D4AF37"));
            dislikeBtn.setTextColor(Color.parseColor("#0D0409"));
        } else {
            dislikeBtn.setBackgroundColor(Color.parseColor("#5B1039"));
            dislikeBtn.setTextColor(Color.parseColor("#FFFFFF"));
        }

        if (m.subscribed) {
            subBtn.setText("★ Subscribed — you'll get the latest from " + m.dj);
            subBtn.setBackgroundColor(Color.parseColor("#D4AF37"));
            subBtn.setTextColor(Color.parseColor("#0D0409"));
            subNote.setText("You're subscribed — you'll get the latest updates from " + m.dj);
        } else {
            subBtn.setText("Subscribe");
            subBtn.setBackgroundColor(Color.parseColor("#5B1039"));
            subBtn.setTextColor(Color.parseColor("#FFFFFF"));
            subNote.setText("Subscribe to get the latest updates from " + m.dj);
        }

        // Download label reflects availability and whether we already have it.
        if (downloadBtn != null) {
            if (!m.hasDownloadableAudio()) {
                downloadBtn.setText("No offline download — streams from YouTube");
                downloadBtn.setEnabled(false);
            } else if (OfflineDownloads.isDownloaded(this, m.id)) {
                downloadBtn.setText("✓ Downloaded — in Downloads");
                downloadBtn.setEnabled(true);
            } else if (OfflineDownloads.isDownloading(m.id)) {
                downloadBtn.setText("Downloading… keep the app open");
                downloadBtn.setEnabled(false);
            } else {
                downloadBtn.setText("⬇ Download for offline (Premium)");
                downloadBtn.setEnabled(true);
            }
        }

        // Locked mixes replace the subscribe note with the lock reason, using the same precedence
        // as openLocked(). Here, though, the premium case also requires an extra drop.
        if (isLocked()) {
            playBtn.setText("\uD83D\uDD12 Subscribe to play");
            boolean premiumLock = m.extraDrop && m.premiumOnly && !Unlimited.hasPremium(this);
            boolean earlyLock   = EarlyAccess.isEarlyLocked(this, m);
            boolean dropLock    = m.extraDrop && !m.premiumOnly && !Unlimited.hasAccess(this);
            subNote.setText(premiumLock ? "\uD83D\uDD12 Premium only — this Extra Drop is for Premium members."
                    : earlyLock ? "\uD83D\uDD12 Early access — opens for Basic · " + EarlyAccess.opensLabel(m)
                    : dropLock ? "\uD83D\uDD12 Join to play this drop — any membership works."
                    : "\uD83D\uDD12 Members only — this mix is for members.");
        } else {
            playBtn.setText("Play");
            // Unlocked mixes in the early-access window get a note saying so.
            if (EarlyAccess.inWindow(m)) subNote.setText("★ Early access — Premium");
        }
        // isLocked() is evaluated again here, so preview visibility follows the current membership
        // state on each repaint.
        if (previewBtn != null) {
            previewBtn.setVisibility(isLocked() && EarlyAccess.isPreviewable(m)
                    ? View.VISIBLE : View.GONE);
        }
    }
}
