"""Reads the stream formats of a YouTube watch page, for Model/YouTubeExtractor.

parse_url(url) returns a JSON string {"formats": [...], "adaptiveFormats": [...]}: each entry holds
itag, url, mimeType and height (None for sound-only streams), taken from the page's
ytInitialPlayerResponse.streamingData. Entries without a plain url are left out. When the page
cannot be read, both lists are empty and "error" says why, so the app retries or skips the video.
"""
import json
import urllib.request

MARKER = 'var ytInitialPlayerResponse = '
FIELDS = ('itag', 'url', 'mimeType', 'height')


def parse_url(url):
    try:
        request = urllib.request.Request(url, headers={'User-Agent': 'Mozilla/5.0', 'Accept-Language': 'en'})
        with urllib.request.urlopen(request, timeout=10) as response:
            page = response.read().decode('utf-8', 'replace')
        start = page.find(MARKER)
        if start < 0:
            raise ValueError('no player response in the page')
        # raw_decode stops at the end of the object, before the ';' and the rest of the script.
        player, _ = json.JSONDecoder().raw_decode(page, start + len(MARKER))
    except (OSError, ValueError) as error:
        return json.dumps({'formats': [], 'adaptiveFormats': [], 'error': str(error)})
    streaming = player.get('streamingData') or {}
    result = {}
    for name in ('formats', 'adaptiveFormats'):
        result[name] = [{field: stream.get(field) for field in FIELDS}
                        for stream in streaming.get(name) or [] if stream.get('url')]
    return json.dumps(result)
