(function () {
    var playerResponse = window.ytInitialPlayerResponse;
    var videoDetails = playerResponse.videoDetails;
    var storyboards = playerResponse.storyboards;
    if (!storyboards || !storyboards.playerStoryboardSpecRenderer || !storyboards.playerStoryboardSpecRenderer.spec) {
        Android.jsPort('NO_THUMB');
        return;
    }
    var specParts = storyboards.playerStoryboardSpecRenderer.spec.split('|');
    var widest = 1;
    for (var i = 2; i < specParts.length; i++) {
        if (parseInt(specParts[i].split('#')[0], 10) > parseInt(specParts[widest].split('#')[0], 10)) {
            widest = i;
        }
    }
    var level = specParts[widest].split('#');
    var count = parseInt(level[2], 10);
    var perSheet = parseInt(level[3], 10) * parseInt(level[4], 10);
    var duration = Math.round(parseInt(level[5], 10) / 1000);
    var formatTime = function (seconds) {
        var hour = Math.floor(seconds / 3600);
        var minute = Math.floor(seconds % 3600 / 60);
        var second = seconds % 60;
        return (hour > 0 ? hour + ':' + (minute < 10 ? '0' : '') : '') + minute + ':' + (second < 10 ? '0' : '') + second;
    };
    Android.jsPort('TITLE_FROM_ARGS=' + videoDetails.title);
    Android.jsPort('LEN_SECONDS=' + parseInt(videoDetails.lengthSeconds, 10));
    Android.jsPort('NUM_THUMBS=' + count);
    Android.jsPort('DURATION=' + duration);
    Android.jsPort('WIDEST=' + parseInt(level[0], 10));
    Android.jsPort('HEIGHT=' + parseInt(level[1], 10));
    for (var t = 0; t < count; t++) {
        Android.jsPort('TIMESTAMP_LINK=https://www.youtube.com/watch?v=' + videoDetails.videoId + '&t=' + t * duration + 's');
        Android.jsPort('FORMAT_TIME=' + formatTime(t * duration));
    }
    for (var m = 0; m * perSheet < count; m++) {
        var name = level[6].split('$M').join(m);
        Android.jsPort('IMAGE_LINK=' + specParts[0].split('$L').join(widest - 1).split('$N').join(name) + '&sigh=' + level[7]);
    }
    Android.jsPort('END_THUMBS');
})();
