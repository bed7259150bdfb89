/*
 * Stand-in for the header of DeepFilterNet's C API (libDF built with its capi feature): the five
 * calls that src/main/cpp/dfn_jni.c makes. deep_filter.c beside it implements them.
 */
#ifndef DEEP_FILTER_H
#define DEEP_FILTER_H

#include <stdint.h>

typedef struct DFState DFState;

DFState *df_create(const char *path, float atten_lim, const char *log_level);
uintptr_t df_get_frame_length(DFState *st);
float df_process_frame(DFState *st, float *input, float *output);
void df_set_atten_lim(DFState *st, float lim_db);
void df_free(DFState *model);

#endif
