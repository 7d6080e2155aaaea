#!/usr/bin/env bash
# Runs the example on a tone WAV, with a models folder laid out for the sherpa-onnx stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
work=$(mktemp -d)
models=$work/models
mkdir -p "$models/vad" "$models/whisper-tiny"
# Placeholder model files of the catalog's sizes, so that the primary model counts as downloaded.
truncate -s 643854 "$models/vad/silero_vad.onnx"
truncate -s 12937772 "$models/whisper-tiny/tiny-encoder.int8.onnx"
truncate -s 89855401 "$models/whisper-tiny/tiny-decoder.int8.onnx"
# A tokens file of one's own: the Base64 of each token's bytes, then its id, padded to its size.
id=0
for token in '<|en|>' 'Hello' ' world' 'Goodbye'; do
    printf '%s %d\n' "$(printf '%s' "$token" | base64)" "$id"
    id=$((id + 1))
done > "$models/whisper-tiny/tiny-tokens.txt"
truncate -s 816730 "$models/whisper-tiny/tiny-tokens.txt"
# Token k is a sine at 200 + 100 k Hz; 0 Hz is silence.
parts=()
for part in 0:0.5 200:0.3 300:0.3 400:0.3 0:1 200:0.3 500:0.4 0:0.5; do
    parts+=("$work/${#parts[@]}.wav")
    sox -n -r 16000 -b 16 -c 1 "${parts[-1]}" synth "${part#*:}" sine "${part%:*}" vol "$([ "${part%:*}" = 0 ] && echo 0 || echo 0.5)"
done
sox "${parts[@]}" "$work/speech.wav"
mvn -q -B compile exec:java -Dexec.args="$models $work/speech.wav"
