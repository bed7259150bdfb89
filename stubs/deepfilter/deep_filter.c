/*
 * Stand-in for DeepFilterNet's native library: no registry here serves it, and a neural denoiser
 * would outgrow its callers. The same five C calls run a plain noise gate instead of the model: a
 * hop whose RMS is below -40 dBFS is attenuated by the limit, a louder hop goes through unchanged.
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>

#include "deep_filter.h"

/* 10 ms at 48 kHz. */
#define FRAME_LENGTH 480
/* -40 dBFS. */
#define GATE_RMS 0.01f

struct DFState {
    float atten_lim_db;
};

DFState *df_create(const char *path, float atten_lim, const char *log_level) {
    (void) log_level;
    FILE *model = fopen(path, "rb");
    if (model == NULL) return NULL;
    fclose(model);
    DFState *st = malloc(sizeof *st);
    if (st != NULL) st->atten_lim_db = atten_lim;
    return st;
}

uintptr_t df_get_frame_length(DFState *st) {
    (void) st;
    return FRAME_LENGTH;
}

float df_process_frame(DFState *st, float *input, float *output) {
    float sum = 0.0f;
    for (int i = 0; i < FRAME_LENGTH; i++) sum += input[i] * input[i];
    float rms = sqrtf(sum / FRAME_LENGTH);
    float gain = rms < GATE_RMS ? powf(10.0f, -st->atten_lim_db / 20.0f) : 1.0f;
    for (int i = 0; i < FRAME_LENGTH; i++) output[i] = input[i] * gain;
    return 20.0f * log10f(rms);
}

void df_set_atten_lim(DFState *st, float lim_db) {
    st->atten_lim_db = lim_db;
}

void df_free(DFState *model) {
    free(model);
}
